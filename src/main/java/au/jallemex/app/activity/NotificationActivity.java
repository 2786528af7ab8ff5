/*
 * Lists the logged-in user's notifications. The data comes from the local AllNotification table
 * after an optional sync from the server, and further pages are appended as the user scrolls.
 * onCreate wires the views and starts getNotificationFromServer on a worker thread. That thread
 * syncs when connected, then setValue marks unseen rows seen and rebuilds notificationList from
 * the table, and setAdapter shows it on the UI thread. Endless scrolling calls getValue, which
 * fetches later pages and appends them to the same notificationList the adapter holds. isAccepted
 * runs parallel to notificationList by index and carries the accept/reject state that setAccepted
 * and setRejected write for the adapter.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.adapter.NotificationRecyclerViewAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.NotificationResponse;
import au.jallemex.app.api.respone.NotificationSeenReadResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.app.view.BottomNavigation;
import au.jallemex.app.view.ViewBinderHelper;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.FormBody;

public class NotificationActivity extends BaseActivity {
    public NotificationRecyclerViewAdapter adapter;
    RecyclerView lvNotification;
    LinearLayout tvDataNotSynced, llNoData, ll_loading_placeholders;
    ProgressBar pbLoad;
    RelativeLayout rlNotificationList;
    BottomNavigation bottomBar;
    Toolbar my_toolbar;
    TextView tvBack;
    TextView taMenu;
    int id;
    /**
     * Set when the screen is opened with the extra comeFromNotification. Back then opens
     * ContractorDashBoardNew instead of the normal back navigation, and the flag is cleared after
     * that first use.
     */
    public boolean isGetFromPending = false;
    /**
     * One entry per list row, handed to the adapter. Rows are appended as 2 when shown, set to 1
     * by setAccepted and to 0 by setRejected, so its indexes must line up with notificationList.
     */
    public ArrayList<Integer> isAccepted = new ArrayList<>();
    private IEndlessLastRecyclerView iEndlessLastRecyclerView;
    /**
     * Set from the extra no_connection. When true, the offline dialog is shown once in onCreate
     * and the later offline message in sendUpdateSeenNotification is suppressed.
     */
    private boolean no_connection_from_notification = false;
    ShimmerFrameLayout mShimmerViewContainer;
    SwipeRefreshLayout srl_notification;
    /**
     * Rows backing the current adapter. setAdapter receives this same instance, so rows that
     * getValue appends appear after notifyDataSetChanged without building a new adapter.
     */
    ArrayList<AllNotification> notificationList = new ArrayList<>();
    /**
     * The most recent batch loaded. Its size decides in onLoadMore whether another page is worth
     * requesting.
     */
    ArrayList<AllNotification> notificationListTemp = new ArrayList<>();
    private final int NAVIGATE_MENU_ON_BOARDING_TYPE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        lvNotification = (RecyclerView) findViewById(R.id.list_notification);
        pbLoad = findViewById(R.id.activity_notification_pbLoad);
        tvDataNotSynced = (LinearLayout) findViewById(R.id.ll_data_not_synced);
        llNoData = (LinearLayout) findViewById(R.id.ll_no_data);
        mShimmerViewContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = (LinearLayout) findViewById(R.id.ll_loading_placeholders);
        rlNotificationList = (RelativeLayout) findViewById(R.id.rl_notification_list);
        my_toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvBack = (TextView) findViewById(R.id.tv_back);
        taMenu = findViewById(R.id.actionbar_notification_taMenu);
        bottomBar = (BottomNavigation) findViewById(R.id.bottom_nav);
        srl_notification = (SwipeRefreshLayout) findViewById(R.id.srl_notification);
        srl_notification.setColorSchemeColors(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));
        // If no user is held in memory, it is reloaded from the database, and the activity is
        // finished when none exists there either.
        if (MainApplication.getLoginUser() == null) {
            MainApplication.setLoginUser(User.getUserDataBase());
            if (MainApplication.getLoginUser() == null) {
                finish();
            }
        }
        if (getIntent() != null) {
            // A missing extra defaults to false, so normal launches keep the standard back
            // behaviour.
            if (getIntent().getBooleanExtra("comeFromNotification", false)) {
                isGetFromPending = true;
            }
            no_connection_from_notification = getIntent().getBooleanExtra("no_connection", false);
            if (no_connection_from_notification) {
                MsgWrapper.showAlertDialog(getString(R.string.Offline_mode_title), getString(R.string.no_internet_from_notification), NotificationActivity.this);
            }
        }
        setSupportActionBar(my_toolbar);
        isAccepted.clear();
        TextView mResultTextView = (TextView) findViewById(R.id.tv_menu);
        LinearLayoutManager Manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        lvNotification.setLayoutManager(Manager);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(lvNotification.getContext(), DividerItemDecoration.VERTICAL);
        lvNotification.addItemDecoration(dividerItemDecoration);
        // Scroll listener that calls onLoadMore as the user nears the end of the list. Its paging
        // state is reset after each pull-to-refresh.
        iEndlessLastRecyclerView = new IEndlessLastRecyclerView(Manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (MainApplication.isConnected) {
                    // Requests the next page only when the latest batch held at least 15 rows. For
                    // example, a first load of 9 rows never triggers paging, while 15 rows asks
                    // for page + 1 from the listener's counter.
                    if (notificationListTemp.size() >= 15) {
                        pbLoad.setVisibility(View.VISIBLE);
                        getValue(page + 1);
                    }
                }
            }
        };
        lvNotification.addOnScrollListener(iEndlessLastRecyclerView);
        tvBack.setText(R.string.notifications);

        // The view is looked up by id and may be absent from this layout, hence the null check
        // before wiring the click.
        if (mResultTextView != null) {
            mResultTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the same dashboard-or-home choice as onBackPressed, but here the else
                    // branch opens HomesActivity with a slide animation instead of plain back.
                    if (isGetFromPending) {
                        Intent goHome = new Intent(NotificationActivity.this, ContractorDashBoardNew.class);
                        startActivity(goHome);
                        isGetFromPending = false;
                    } else {
                        Intent goHome = new Intent(NotificationActivity.this, HomesActivity.class);
                        startActivity(goHome);
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                    }
                }
            });
        }
        srl_notification.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh clears the lists first, so the reload starts from an empty adapter with
                // placeholders showing.
                getNotificationFromServer(true);
            }
        });
        // The initial load skips the reset, because the lists are still empty here.
        getNotificationFromServer(false);

    }

    /**
     * Runs on the UI thread because it is called from the worker thread in
     * getNotificationFromServer. It shows the shimmer placeholders and installs an adapter over a
     * new empty list, so the screen stays blank until setValue builds the real adapter.
     */
    private void resetList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_loading_placeholders.setVisibility(View.VISIBLE);
                    mShimmerViewContainer.startShimmerAnimation();
                    notificationList.clear();
                    notificationListTemp.clear();
                    adapter = new NotificationRecyclerViewAdapter(new ArrayList<AllNotification>(), NotificationActivity.this,isAccepted);
                    lvNotification.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_actionbar_notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            // Mark-all only runs once an adapter exists. Offline, it shows the no-connection
            // message and changes nothing.
            case R.id.manu_actionbar_full_image_btnMarkAllAsRead:
                try {
                    if (adapter != null) {
                        if (MainApplication.isConnected) {
                            sendReadNotification();
                        } else {
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Tells the server that notifications were seen, on a worker thread. A null response is
     * ignored. A response whose authorised flag is null or false shows its message in an error
     * dialog, but only when a message is present.
     */
    public void sendUpdateSeenNotification() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        NotificationSeenReadResponse seenAllNotificationResponse = RequestWrapper.sendSeenNotification();

                        if (seenAllNotificationResponse != null) {
                            if (seenAllNotificationResponse.getAuthrezed() == null || !seenAllNotificationResponse.getAuthrezed()) {
                                if (seenAllNotificationResponse.getMsg() != null) {
                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), seenAllNotificationResponse.getMsg());
                                }
                            }
                        }
                    } else {
                        // When offline and the screen was not opened in offline mode, this shows
                        // the offline message instead.
                        if (!no_connection_from_notification) {
                            MsgWrapper.MsgInternetIsOffline();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the placeholder shimmer each time the screen returns to the foreground, and
        // re-selects this screen's bottom-navigation item.
        mShimmerViewContainer.startShimmerAnimation();
        bottomBar.setSelectedItem();

    }

    /**
     * Stops the pull-to-refresh spinner. It posts through MainApplication.sLastActivity rather
     * than this activity, and does nothing when that is null.
     */
    private void onLoadComplete() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (srl_notification != null) {
                            srl_notification.setRefreshing(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }


    /**
     * Runs in this order: optional reset, server sync, then setValue. setValue reads the local
     * table even when offline, so cached notifications still appear. On refresh, the spinner is
     * stopped and the endless-scroll state is reset only after the list has been rebuilt.
     */
    public void getNotificationFromServer(final boolean isRefresh) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    try {
                        if (isRefresh) {
                            resetList();
                        }
                        // Sync call wrapped in its own try, so a failure here still lets setValue
                        // show local data.
                        HelloActivity.saveNotification();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                setValue();

                if (isRefresh) {
                    onLoadComplete();
                    iEndlessLastRecyclerView.resetState();
                }
            }
        }).start();
    }

    /**
     * Fetches one page on a worker thread and appends it to notificationList. Page 1 clears the
     * last-batch list first. Nothing is added or shown unless the response is non-null and
     * authorised; offline, the no-connection message is shown.
     */
    public void getValue(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    try {
                        if (page == 1) {
                            notificationListTemp.clear();
                        }
                        final NotificationResponse notificationResponse = RequestWrapper.getNotificationByPageNumber(page);
                        if (notificationResponse != null && Boolean.TRUE.equals(notificationResponse.getAuthrezed())) {
                            // Replaces the last-batch list with this page, so the next onLoadMore
                            // checks this page's size.
                            notificationListTemp = notificationResponse.getAllNotification() != null ? notificationResponse.getAllNotification() : new ArrayList<AllNotification>();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Index of the last row before appending. For example, with 15 rows
                                        // already shown this is 14, and the list scrolls back to that row
                                        // after the new page is added.
                                        final int curSize = notificationList.size() - 1;
                                        if (notificationResponse.getAllNotification() != null && !notificationResponse.getAllNotification().isEmpty()) {
                                            notificationList.addAll(notificationResponse.getAllNotification());
                                        }
                                        if (notificationList != null && !notificationList.isEmpty()) {
                                            try {
                                                for (int i = 0; i < notificationList.size(); i++) {
                                                    // Appends a 2 for every row of the whole list. That
                                                    // is the value rows keep until setAccepted or
                                                    // setRejected changes it.
                                                    isAccepted.add(2);
                                                }
                                                llNoData.setVisibility(View.GONE);
                                                rlNotificationList.setVisibility(View.VISIBLE);
                                                lvNotification.setVisibility(View.VISIBLE);

                                                adapter.notifyDataSetChanged();
                                                if (lvNotification.getLayoutManager() != null) {
                                                    lvNotification.getLayoutManager().scrollToPosition(curSize);
                                                }
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                llNoData.setVisibility(View.VISIBLE);
                                                rlNotificationList.setVisibility(View.GONE);
                                                lvNotification.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                        // Clears the launcher badge count once notifications have
                                        // been displayed.
                                        ShortcutBadger.removeCount(NotificationActivity.this);
                                        mShimmerViewContainer.useDefaults();
                                        ll_loading_placeholders.setVisibility(View.GONE);
                                        // Hides the paging spinner that onLoadMore showed.
                                        pbLoad.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            hidePagingProgress();
                        }


                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        hidePagingProgress();
                    }

                } else {
                    MsgWrapper.MsgNoInternetConnection();
                    hidePagingProgress();
                }
            }
        }).start();
    }

    private void hidePagingProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pbLoad.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on the calling thread, which is a worker thread in this class. When the table has
     * unseen rows, they are marked seen locally first and then reported to the server. Both lists
     * are cleared before reloading from the table so rows are not duplicated, and setAdapter then
     * builds a new adapter on the UI thread.
     */
    public void setValue() {
        try {
            if (AllNotification.getUnSeenNotifications() > 0) {
                AllNotification.updateSeen();
                sendUpdateSeenNotification();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        try {
            final List<AllNotification> notification = AllNotification.getNotifications();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        notificationListTemp.clear();
                        notificationList.clear();
                        notificationListTemp.addAll(notification);
                        notificationList.addAll(notification);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            });
            setAdapter(notificationList);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter on every call instead of notifying the old one. An empty or null list
     * shows the no-data view and hides the list. In both cases the badge is cleared and the
     * placeholders are hidden.
     */
    public void setAdapter(final List<AllNotification> notification) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    isAccepted.clear();
                    if (notification != null && !notification.isEmpty()) {
                        try {
                            for (int i = 0; i < notification.size(); i++) {
                                isAccepted.add(2);
                            }
                            adapter = new NotificationRecyclerViewAdapter(notification, NotificationActivity.this,isAccepted);
                            lvNotification.setAdapter(adapter);
                            llNoData.setVisibility(View.GONE);
                            rlNotificationList.setVisibility(View.VISIBLE);
                            lvNotification.setVisibility(View.VISIBLE);

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            llNoData.setVisibility(View.VISIBLE);
                            rlNotificationList.setVisibility(View.GONE);
                            lvNotification.setVisibility(View.GONE);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                    ShortcutBadger.removeCount(NotificationActivity.this);
                    mShimmerViewContainer.useDefaults();
                    ll_loading_placeholders.setVisibility(View.GONE);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        try {
            // When opened from a notification, back leads to the contractor dashboard instead of
            // closing this screen, and only the first time.
            if (isGetFromPending) {
                Intent goHome = new Intent(this, ContractorDashBoardNew.class);
                startActivity(goHome);
                isGetFromPending = false;
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Marks one notification read and seen, saves it locally whatever the connection state, and
     * sends its id to the server only when MainApplication.isConnected is true. A notification
     * that is already read is left untouched.
     */
    public void sendReadNotification(final AllNotification notification) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean connectedToWifi = MainApplication.isConnected;
                    if (!notification.isRead()) {
                        notification.setSeen_by(1);
                        notification.setRead(1);
                        notification.save();
                        if (connectedToWifi) {
                            FormBody.Builder regBuider = new FormBody.Builder();
                            regBuider.add("notification_id", notification.getNotification_id() + "");
                            RequestWrapper.sendReadNotification(regBuider);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends mark_all_as_read=1 to the server, then marks and saves every loaded row that is not
     * yet read, refreshes the adapter, and reloads from the table through setValue. Nothing
     * happens offline, and the local update is skipped when no adapter exists.
     */
    public void sendReadNotification() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {
                        try {
                            FormBody.Builder regBuider = new FormBody.Builder();
                            regBuider.add("mark_all_as_read", "1");
                            RequestWrapper.sendReadNotification(regBuider);
                            if (adapter != null) {
                                // The loop bound comes from the adapter's item count, while the
                                // rows are read from notificationList by the same index.
                                for (int i = 0; i < adapter.getItemCount(); i++) {
                                    AllNotification notification = notificationList.get(i);
                                    if (notification != null && !notification.isRead()) {
                                        notification.setSeen_by(1);
                                        notification.setRead(1);
                                        notification.save();
                                    }

                                }
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                adapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                // Rebuilds the list from the table, so the read state saved above
                                // is what the user sees.
                                setValue();
                            }

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).

                start();
    }

    /**
     * The notification whose id matches, ignoring case, is marked read in memory only; it is not
     * saved. Every row with the same booking_id gets isAccepted 1, has its swipe row closed and
     * locked, and the given view's accepted label is shown. Finally the whole list is redrawn.
     */
    public void setAccepted(String notificationId, int booking_id, ViewBinderHelper binderHelper, View v) {
        try {
            int i = 0;
            while (i < notificationList.size()) {

                if (notificationId.equalsIgnoreCase(notificationList.get(i).getNotification_id())) {
                    AllNotification notification = notificationList.get(i);
                    notification.setRead(1);
                    notificationList.set(i, notification);
                }
                // Matches on booking, not on notification, so several notifications about one
                // booking are all flagged. For example, two rows with booking 42 both get 1.
                if (notificationList.get(i).getBooking_id() == booking_id) {
                    isAccepted.set(i, 1);
                    binderHelper.closeLayout(notificationList.get(i).getNotification_id());//Force row closing
                    binderHelper.lockSwipe(notificationList.get(i).getNotification_id());
                    ((TextView) v.findViewById(R.id.accepted)).setVisibility(View.VISIBLE);
                }
                i++;
            }
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    /**
     * Mirrors setAccepted but stores 0 in isAccepted for every row of the booking. It also marks
     * the matching notification read in memory and locks those rows' swipe.
     */
    public void setRejected(String notificationId, int booking_id, ViewBinderHelper binderHelper, View v) {
        try {
            int i = 0;
            while (i < notificationList.size()) {
                if (notificationId.equalsIgnoreCase(notificationList.get(i).getNotification_id())) {
                    AllNotification notification = notificationList.get(i);
                    notification.setRead(1);
                    notificationList.set(i, notification);
                }
                if (notificationList.get(i).getBooking_id() == booking_id) {
                    isAccepted.set(i, 0);
                    binderHelper.closeLayout(notificationList.get(i).getNotification_id());//Force row closing
                    binderHelper.lockSwipe(notificationList.get(i).getNotification_id());
                    ((TextView) v.findViewById(R.id.accepted)).setVisibility(View.VISIBLE);
                }
                i++;
            }
            // Redraws all rows so the changed isAccepted values and read flags are shown.
            adapter.notifyDataSetChanged();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
