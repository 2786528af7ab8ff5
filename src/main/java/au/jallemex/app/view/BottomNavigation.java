/*
 * Builds a five-tab bottom bar inside this LinearLayout from an inflated layout, highlights the
 * tab that matches the hosting activity, and starts the matching activity when the user taps a
 * different tab. At construction it also fills badge counts on the bookings, messages and
 * notifications tabs. The bookings and messages counts are computed on background threads and
 * posted back through MainApplication.sLastActivity's UI thread. The notifications count is read
 * directly on the calling thread. Tab positions 0 to 4 are shared by the item order, the
 * listener's switch, setSelectedItem and the badge indexes, so all four must change together.
 */
package au.jallemex.app.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BottomBarBookingActivity;
import au.jallemex.app.activity.BottomBarMessagesActivity;
import au.jallemex.app.activity.CalendarActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.NotificationActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.Booking;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class BottomNavigation extends LinearLayout {

    /**
     * The constructor's context; setSelectedItem tests it against activity classes to pick the
     * highlighted tab.
     */
    Context context;
    /**
     * The bar found in the inflated layout; every method here updates it.
     */
    AHBottomNavigation bottomNavigation;

    private final int BOOKING_ON_BOARDING_TYPE = 5;
    private final int CALENDER_ON_BOARDING_TYPE = 6;
    private final int MESSAGE_ON_BOARDING_TYPE = 7;
    private final int NOTIFICATION_ON_BOARDING_TYPE = 8;

    public BottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initActionBar();
    }


    private void initActionBar() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // With attachToRoot true the layout's children are added to this view, so the lookup
            // searches those children.
            View v = inflater.inflate(R.layout.bottom_navigation, this, true);
            bottomNavigation = (AHBottomNavigation) v.findViewById(R.id.bottom_navigation);
        }
        // Create items
        AHBottomNavigationItem item1 = new AHBottomNavigationItem(R.string.home, R.drawable.fa_list_alt, R.color.color_gray_606060);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem(R.string.bookings, R.drawable.fa_file_text, R.color.color_gray_606060);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem(R.string.calender, R.drawable.fa_calendar, R.color.color_gray_606060);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem(R.string.messages, R.drawable.fa_chat, R.color.color_gray_606060);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem(R.string.notifications, R.drawable.fa_bell, R.color.color_gray_606060);

        // Add items
        bottomNavigation.addItem(item1);
        // Insertion order fixes positions: home 0, bookings 1, calendar 2, messages 3,
        // notifications 4, matching the switch cases, setSelectedItem and badge indexes 1, 3 and
        // 4.
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item5);
        // Change colors
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The getColor overload that takes a theme exists from API 23 (M); older devices use
            // the one-argument form.
            bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.color_gray_f9_transparent, getContext().getTheme()));
        } else {
            bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.color_gray_f9_transparent));
        }
        bottomNavigation.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.color_gray_606060));

        bottomNavigation.setTranslucentNavigationEnabled(false);

        // Manage titles
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        // No tab listener is registered yet at this point, so this initial selection cannot start
        // an activity.
        setSelectedItem();
        bottomNavigation.setNotificationBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        // Set listeners
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Tapping the already selected tab does nothing; only a change of tab navigates.
                if (!wasSelected) {

                    Integer onBoardingStatus = -1;
                    if (MainApplication.getLoginUser() != null) {
                        Integer userId = MainApplication.getLoginUser().getUser_id();
                    }

                    switch (position) {
                        // Home
                        case 0:
                            try {
                                //goto Dashboard.
                                Intent intent = new Intent(getContext(), ContractorDashBoardNew.class);
                                // CLEAR_TOP finishes activities above an existing dashboard in the
                                // task and reuses it instead of stacking another instance.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                intent.putExtra("notFirstVisit", true);
                                getContext().startActivity(intent);
                                // Swaps the default animation for a fade; if no last activity is
                                // recorded this throws, and the catch below absorbs it.
                                MainApplication.sLastActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception e) {
                                // Failures are reported to Crashlytics and swallowed so a tap
                                // cannot crash the app.
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                        // Bookings
                        case 1:
                            try {
                                //goto Booking Activity.
                                Intent intent3 = new Intent(getContext(), BottomBarBookingActivity.class);
                                getContext().startActivity(intent3);
                                MainApplication.sLastActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                        // Calendar
                        case 2:
                            try {
                                //goto Calendar Activity.
                                Intent intent = new Intent(getContext(), CalendarActivity.class);
                                getContext().startActivity(intent);
                                MainApplication.sLastActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                        // Messages
                        case 3:
                            try {
                                // The messages screen is not launched again on top of itself when
                                // it is already the last recorded activity.
                                if (!(MainApplication.sLastActivity instanceof BottomBarMessagesActivity)) {
                                    Intent intent4 = new Intent(getContext(), BottomBarMessagesActivity.class);
                                    getContext().startActivity(intent4);
                                    MainApplication.sLastActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                        // Notifications
                        case 4:
                            try {
                                Intent intent4 = new Intent(getContext(), NotificationActivity.class);
                                getContext().startActivity(intent4);
                                MainApplication.sLastActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                            break;
                    }
                }
                // Returning true lets the library accept the selection and move its highlight.
                return true;
            }
        });


        // Add or remove notification for each item
        setBookingsCount();
        // Badge refreshes; the first two finish later on the UI thread, the last before the
        // constructor returns.
        setMessagesCount();
        setNotificationCount();
    }

    private void setBookingsCount() {
        // The count is computed on a new thread so the caller is not blocked, and the badge is set
        // on the UI thread because views may only be changed there.
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final long count = Booking.getUnknownCountBookingsByUser(MainApplication.getLoginUser());
                    // With no recorded activity the count is discarded and the badge keeps its
                    // previous value.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String counts = "" + count;
                                // For example, a count of 3 shows "3" on tab 1; a count of 0
                                // passes an empty string instead of "0".
                                if (count > 0) {
                                    bottomNavigation.setNotification(counts, 1);
                                } else {
                                    bottomNavigation.setNotification("", 1);
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            // This catch only covers creating and starting the thread; exceptions thrown inside
            // run() are not caught here.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Public so a host can refresh the messages badge later; the same threading pattern applies,
     * targeting tab 3.
     */
    public void setMessagesCount() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final int count = Utils.Messages.INSTANCE.getCount();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String counts = "" + count;
                                if (count > 0) {
                                    bottomNavigation.setNotification(counts, 3);
                                } else {
                                    bottomNavigation.setNotification("", 3);
                                }
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private void setNotificationCount() {
        // Runs on the calling thread, so the notifications badge is set before initActionBar
        // returns.
        int count = AllNotification.getUnSeenNotifications();
        String counts = "" + count;
        if (count > 0) {
            bottomNavigation.setNotification(counts, 4);
        } else {
            bottomNavigation.setNotification("", 4);
        }

    }

    public void setSelectedItem() {
        // Maps the context's activity type to its tab index; any other context passes -1.
        if (context instanceof ContractorDashBoardNew) {
            bottomNavigation.setCurrentItem(0);
        } else if (context instanceof BottomBarBookingActivity) {
            bottomNavigation.setCurrentItem(1);
        } else if (context instanceof CalendarActivity) {
            bottomNavigation.setCurrentItem(2);
        } else if (context instanceof BottomBarMessagesActivity) {
            bottomNavigation.setCurrentItem(3);
        } else if (context instanceof NotificationActivity) {
            bottomNavigation.setCurrentItem(4);
        } else {
            bottomNavigation.setCurrentItem(-1);
        }
    }

}
