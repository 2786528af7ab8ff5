/*
 * Runs the contractor's daily dashboard. For a chosen date it loads booking summaries from the
 * local database and shows them as swipeable cards in a pager, next to a map, a totals row and a
 * weather line. It also keeps the bottom-toolbar badges and the launcher icon count in step with
 * unseen notifications, messages and bookings. Counting, weather lookups and syncing run on new
 * threads and post their results back through MainApplication.sLastActivity's UI thread, so
 * nothing is drawn while that reference is null. selectedDateFromDatabase is the central refresh,
 * and both sync paths end by calling onResume again while this activity is still the last one.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BookingDashBoardNewPagerAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.Weather;
import au.jallemex.app.dialog.bookingdetailsdialogs.AddNextScheduleVisitDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.CollectPaymentBookingDetailsDialog;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.fragment.WorkAroundMapView;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;
import com.readystatesoftware.viewbadger.BadgeView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Acts as the map-ready callback for the booking map. Also receives the result of the
 * add-next-visit dialog through AddNextScheduleVisitCallBack.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    /**
     * Is passed to the dashboard query and, together with isShowFieldworkerShare, decides whether
     * the totals row is visible. In onActivityResult it also gates the collect-payment dialog for
     * completed bookings.
     */
    private boolean isShowBillingInfo;
    Toolbar my_toolbar;
    LinearLayout llBookingMap;
    WrapContentViewPager vpBookingList;
    LinearLayout llNoBookings;
    public BookingDashBoardNewPagerAdapter pagerAdapter;
    TextView txtEstDistance;
    ProgressBar progressBar;
    /**
     * Is set to the card the user swiped to in onPageSelected. It stays on the previous card until
     * the first page change, and it is public so other classes can read it.
     */
    public BookingDashboard selectedBookingDashboard;
    WorkAroundMapView mMapView;
    TextView tvTotalCostRevenue;
    ViewGroup ll_returns;
    TextView tvBookingsCount;
    LinearLayout ll_weather;
    TextView tempDegree;
    private BadgeView bookingBadgeView;
    private BadgeView messagesBadgeView;
    private BadgeView notificationBadgeView;
    ImageView ivWeather;
    private TextView syncTime;
    /**
     * Starts true, so the totals row is shown by default even when billing info is off.
     */
    private boolean isShowFieldworkerShare = true;
    /**
     * When true, autoSyncAfter24Hours syncs even if today's date is already stored. It is reset to
     * false on the worker thread only after saveUpdatedBooking returns without throwing.
     */
    private boolean forceSync = false;


    /**
     * Sets the notification badge from the local unseen count, then starts the message and booking
     * badge refreshes on their own threads. Because of that, only the notification part is
     * finished when this method returns.
     */
    private void setBadgeViewForBottomToolBar() {

        try {

            // This count drives both the launcher icon badge (ShortcutBadger) and the in-app
            // notification badge, so the two always show the same number.
            int countNotification = AllNotification.getUnSeenNotifications();
            String strCountNotification = "" + countNotification;

            // A count of zero or below clears the launcher count and hides the in-app badge. Any
            // positive value, for example 3, is shown as the text "3".
            if (countNotification > 0) {
                try {
                    ShortcutBadger.applyCount(ContractorDashBoardNew.this, countNotification);
                    // When isActivated is false, the badge is also given position 2 and text size
                    // 9 before show(). When it is true, only the text is replaced.
                    if (notificationBadgeView.isActivated()) {
                        notificationBadgeView.setText(strCountNotification);
                    } else {
                        notificationBadgeView.setText(strCountNotification);
                        notificationBadgeView.setBadgePosition(2);
                        notificationBadgeView.setTextSize(9);
                        notificationBadgeView.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            } else {
                // The launcher count is removed before the null check, so a missing badge view
                // does not stop the icon count from being cleared.
                try {
                    ShortcutBadger.removeCount(ContractorDashBoardNew.this);
                    if (notificationBadgeView != null) {
                        notificationBadgeView.hide();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            // Both calls return at once, and their counts reach the UI later through
            // onPostMessagesBadge and onPostBookingBadge.
            setMessagesBadgeView();
            setBookingBadgeView();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from the worker thread in setMessagesBadgeView. The badge work is posted to the UI
     * thread of whatever activity is currently last, not necessarily this one, and it is dropped
     * when there is none.
     */
    public void onPostMessagesBadge(int intMessages) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {

                    try {

                        String strCountMessages = "" + intMessages;

                        // A count of 0 hides the badge. A positive count such as 5 shows "5". When
                        // isActivated is false, the badge is also given its position and size,
                        // then show() and invalidate() are called.
                        if (intMessages > 0) {
                            if (messagesBadgeView.isActivated()) {
                                messagesBadgeView.setText(strCountMessages);
                            } else {
                                messagesBadgeView.setText(strCountMessages);
                                messagesBadgeView.setBadgePosition(2);
                                messagesBadgeView.setTextSize(9);
                                messagesBadgeView.show();
                                messagesBadgeView.invalidate();
                            }

                        } else {
                            if (messagesBadgeView != null) {
                                messagesBadgeView.hide();
                            }

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Does the same job as onPostMessagesBadge for the booking badge. It takes a long because
     * Booking.getUnknownCountBookingsByUser returns one.
     */
    public void onPostBookingBadge(long intBookings) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {


                    try {

                        // String concatenation turns the long into text, so 12L becomes "12".
                        String strCountBookings = "" + intBookings;
                        if (intBookings > 0) {
                            try {
                                if (bookingBadgeView.isActivated()) {
                                    bookingBadgeView.setText(strCountBookings);
                                } else {
                                    bookingBadgeView.setText(strCountBookings);
                                    bookingBadgeView.setBadgePosition(2);
                                    bookingBadgeView.setTextSize(9);
                                    bookingBadgeView.show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        } else {
                            try {
                                if (bookingBadgeView != null) {
                                    bookingBadgeView.hide();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        }

    }


    /**
     * Shared click handler for the toolbar. It only reacts to the search view's id and ignores
     * every other view it is attached to.
     */
    private class ActionBarListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.txtSearchActivity)
                startActivity(new Intent(ContractorDashBoardNew.this, SearchActivity.class));
        }
    }


    /**
     * Counts messages off the UI thread, because the count comes from Utils.Messages and may not
     * be instant. It then hands the result to onPostMessagesBadge.
     */
    public void setMessagesBadgeView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int messagesCount = Utils.Messages.INSTANCE.getCount();

                    // Falls back to getCount(0) only when the no-argument count is exactly zero. A
                    // non-zero first result is used as it is.
                    if (messagesCount == 0) {
                        messagesCount = Utils.Messages.INSTANCE.getCount(0);
                    }
                    onPostMessagesBadge(messagesCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Counts the logged-in user's bookings on a new thread. With no logged-in user, nothing is
     * posted and the booking badge keeps its current state.
     */
    public void setBookingBadgeView() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.getLoginUser() != null) {
                        long bookingCount = Booking.getUnknownCountBookingsByUser(MainApplication.getLoginUser());
                        onPostBookingBadge(bookingCount);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Installs my_toolbar as the action bar and wires the menu and search views. It also caches
     * syncTime, which changeLastUpdateTime writes to, so this has to run before any last-update
     * refresh.
     */
    private void setCustomActionBar() {

        try {
            setSupportActionBar(my_toolbar);

            // Each view is looked up by id and null-checked, so a layout that lacks the menu or
            // search view simply gets no listener.
            LinearLayout mMenuButton = (LinearLayout) findViewById(R.id.menuButton);
            syncTime = (TextView) findViewById(R.id.sync_time);

            if (mMenuButton != null) {
                mMenuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ContractorDashBoardNew.this, HomesActivity.class);
                        ContractorDashBoardNew.this.startActivity(i);
                        // The custom enter and exit animations must be set right after
                        // startActivity to take effect for this transition.
                        ContractorDashBoardNew.this.overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

                    }
                });
            }


            // One ActionBarListener instance serves the search view. Its onClick checks the id
            // again before opening SearchActivity.
            TextView txtSearch = (TextView) findViewById(R.id.txtSearchActivity);
            ActionBarListener actionBarListener = new ActionBarListener();
            if (txtSearch != null) {
                txtSearch.setOnClickListener(actionBarListener);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Syncs once per calendar day, or sooner when forceSync is set.
    private void autoSyncAfter24Hours() {
        // Without a connection nothing happens and the stored date is left unchanged, so the sync
        // is tried again on the next call.
        if (MainApplication.isConnected) {
            // The stored value is the millisecond time of local midnight on the day of the last
            // successful sync. It reads as 0 when no sync has happened yet, which never equals a
            // real midnight.
            final SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
            final long syncedDate = preferences.getLong("syncedDate", 0);
            final Calendar currentCalendar = Calendar.getInstance();
            // Truncating today to 00:00:00.000 turns the check into "same calendar day". For
            // example, a sync at 23:50 stores that day's midnight, and a call at 00:10 the next
            // morning sees a different midnight and syncs again.
            currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
            currentCalendar.set(Calendar.MINUTE, 0);
            currentCalendar.set(Calendar.SECOND, 0);
            currentCalendar.set(Calendar.MILLISECOND, 0);

            // This check runs on the calling thread, so two calls made before the first worker
            // finishes can each start their own sync thread.
            if (syncedDate != currentCalendar.getTimeInMillis() || forceSync) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If saveUpdatedBooking throws, the date is not stored and forceSync
                            // stays set, so the next call retries.
                            HelloActivity.saveUpdatedBooking();

                            // apply() writes asynchronously. The new date is visible to the next
                            // getLong from this same SharedPreferences at once, even before it
                            // reaches disk.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("syncedDate", currentCalendar.getTimeInMillis());
                            editor.apply();
                            // forceSync is written from the worker thread and read on the caller's
                            // thread without synchronization.
                            forceSync = false;

                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // onResume is re-run only when this dashboard is still
                                            // the current activity. If the user has moved to
                                            // another screen, the refresh waits for the normal
                                            // lifecycle.
                                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                                onResume();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Holds the cards for the selected date. The pager adapter is built over this same list
     * object, so clear() and addAll() change what the adapter sees.
     */
    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();

    /**
     * A manual, pull-to-refresh style sync. It fetches through Utils.getSyncData on a new thread,
     * re-enters onResume on success, and always dismisses the refresh spinner, whether the fetch
     * succeeds or fails.
     */
    public void updatedData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If this throws, the onResume refresh is skipped. The exception is recorded
                    // to Crashlytics and a server-error message is shown instead.
                    Utils.getSyncData();
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as in autoSyncAfter24Hours: the refresh only runs
                                // while this dashboard is the last activity.
                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                    onResume();
                                }
                            }
                        });
                    }
                    // dismissPullToRefresh is called from the worker thread, not inside the posted
                    // Runnable.
                    dismissPullToRefresh();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    // MsgWrongFromServer is called from the worker thread too, so any UI work it
                    // does has to be posted by itself.
                    MsgWrapper.MsgWrongFromServer();
                    dismissPullToRefresh();
                }
            }
        }).start();
    }

    /**
     * Builds the label from the last_update string followed by the value from
     * Utils.changeLastUpdateTime. It relies on syncTime having been set in setCustomActionBar.
     */
    public void changeLastUpdateTime() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If formatting throws, the failure is recorded and the label is cleared
                        // rather than left stale. That clearing would itself throw if syncTime
                        // were still null.
                        String time = getString(R.string.last_update) + Utils.changeLastUpdateTime();
                        syncTime.setText(time);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // This runs inside the catch, so an exception here is not caught and
                        // reaches the UI thread.
                        syncTime.setText("");
                    }
                }
            });
        }
    }

    /**
     * Remembers which card was showing across refreshes. -1 means there is no previous selection
     * and is also set whenever the date has no bookings.
     */
    private int lastPagerIndex = -1;

    /**
     * Reloads every part of the dashboard that depends on the date: counts, totals, the card
     * pager, weather and the map. Any exception is recorded and the views keep whatever they
     * showed before.
     */
    public void selectedDateFromDatabase(Calendar calendar) {

        try {
            // The list is cleared in place rather than replaced, because the adapter built below,
            // and any older adapter, hold this same reference.
            bookingDashboardsList.clear();
            bookingDashboardsList.addAll(BookingDashboard.getBookingDashboardByDate(
                    MainApplication.getLoginUser(), calendar.getTime(), isShowBillingInfo, isShowFieldworkerShare));
            // Utils.BookingCount and Utils.totalCost are read after getBookingDashboardByDate. The
            // code relies on that query having updated them for this date.
            String strBookingCount = "" + Utils.BookingCount;
            tvBookingsCount.setText(strBookingCount);
            // The totals row is shown when either flag is on. It is hidden only when both billing
            // info and field-worker share are off.
            if (isShowBillingInfo || isShowFieldworkerShare) {
                ll_returns.setVisibility(View.VISIBLE);
                String strTotalCost;
                // A total of exactly 0 uses Utils.precision1 instead of Utils.precision, so zero
                // can be formatted differently from non-zero amounts. Both are prefixed with the
                // currency from Utils.setCurrency.
                if (Utils.totalCost != 0) {
                    strTotalCost = Utils.setCurrency() + Utils.precision.format(Utils.totalCost);
                } else {
                    strTotalCost = Utils.setCurrency() + Utils.precision1.format(Utils.totalCost);
                }
                tvTotalCostRevenue.setText(strTotalCost);
            } else {
                ll_returns.setVisibility(View.GONE);
            }


            // Two paths follow. A non-empty day gets cards, weather and the full map. An empty day
            // gets a zero distance, the no-bookings panel and an empty map.
            if (!bookingDashboardsList.isEmpty()) {
                vpBookingList.setVisibility(View.VISIBLE);
                // The estimate is started before the adapter is rebuilt and only receives the
                // current list.
                getEstimateDistance(bookingDashboardsList);

                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                // A new adapter is created on every refresh. The notify call above only tells the
                // previous adapter that the shared list changed before it is replaced.
                pagerAdapter = new BookingDashBoardNewPagerAdapter(ContractorDashBoardNew.this, vpBookingList, bookingDashboardsList);
                vpBookingList.setAdapter(pagerAdapter);
                vpBookingList.setClipToPadding(false);
                // Keeps three pages on each side alive, so up to seven cards stay built and nearby
                // swipes do not rebuild views.
                vpBookingList.setOffscreenPageLimit(3);
                // With a single card there is nothing to peek, so the margin is left as it is.
                if (bookingDashboardsList.size() > 1) {
                    // Negative page margin lets the neighbouring cards peek in
                    int nextItemPeek = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
                    // Each dp value is converted and truncated to int separately before
                    // subtracting. At density 2.0 this gives 128 − 10 = 118 px, and the page
                    // margin is set to −118.
                    nextItemPeek -= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
                    vpBookingList.setPageMargin(-nextItemPeek);
                }

                // The previous index is kept when it still fits. For example, index 4 on a day
                // that now has only 3 cards (indexes 0–2) resets to 0.
                if (lastPagerIndex == -1) {
                    lastPagerIndex = 0;
                } else {
                    if ((bookingDashboardsList.size() - 1) < lastPagerIndex)
                        lastPagerIndex = 0;
                }

                vpBookingList.setCurrentItem(lastPagerIndex);

                // Weather for the first display uses the calendar passed in for the selected day,
                // not the booking's own start date, together with the city of the card being
                // shown.
                getWeatherByCityIDAndDate(calendar, bookingDashboardsList.get(lastPagerIndex).getBooking().getCityID());

                llNoBookings.setVisibility(View.GONE);
                // Without Play Services the whole map container is hidden instead of initialised.
                if (Utils.checkPlayServices()) {
                    iniMap();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }

                // Adds a listener to the pager. This runs on every non-empty refresh.
                vpBookingList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int intPosition) {

                        try {
                            // The index is saved before any other work, so the next refresh can
                            // restore this card even if the code below throws.
                            lastPagerIndex = intPosition;
                            if (bookingDashboardsList != null && !bookingDashboardsList.isEmpty()) {
                                selectedBookingDashboard = bookingDashboardsList.get(intPosition);
                                BookingDashboard bookingDashboard = bookingDashboardsList.get(intPosition);
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(bookingDashboard.getStart_date());
                                // The booking's start date is truncated to midnight before the
                                // weather lookup. The lookup compares only the formatted date.
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                getWeatherByCityIDAndDate(cal, bookingDashboard.getBooking().getCityID());


                                // Virtual bookings have no site to mark. The camera is centred on
                                // the logged-in user's coordinates at zoom 6 instead. This is
                                // posted to the UI thread and skipped when no user is logged in.
                                if (bookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MainApplication.getLoginUser() != null) {
                                                setAnimateMapCamera(new LatLng(MainApplication.getLoginUser().getLat(), MainApplication.getLoginUser().getLon()), 6);
                                            }
                                        }
                                    });

                                } else {
                                    showMarkers(bookingDashboard);
                                }
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Swipe-to-refresh is turned off while the pager is being dragged or is
                        // settling, and back on only in the idle state, so horizontal swipes are
                        // not taken as pull gestures.
                        enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
                    }
                });


            } else {
                // Resets the index so the next non-empty day starts at its first card.
                lastPagerIndex = -1;

                if (pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }

                // The distance is shown as a formatted zero plus the unit from
                // Utils.getDistanceUnit. The progress bar is hidden because no estimate is
                // running.
                String estDistance = Utils.precision.format(0L) + Utils.getDistanceUnit();
                txtEstDistance.setText(estDistance);
                txtEstDistance.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                vpBookingList.setVisibility(View.GONE);
                if (Utils.checkPlayServices()) {
                    iniMapEmpty();
                } else {
                    llBookingMap.setVisibility(View.GONE);
                }

                // The weather views are hidden here directly, since no weather lookup is started
                // for an empty day.
                llNoBookings.setVisibility(View.VISIBLE);
                tempDegree.setVisibility(View.GONE);
                ivWeather.setVisibility(View.GONE);
                ll_weather.setVisibility(View.GONE);

            }


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    /**
     * Resumes the map view and initialises the Maps SDK, then requests the map. The result arrives
     * later through this activity's onMapReady.
     */
    private void iniMap() {

        try {
            // If resume or initialise throws, the error is recorded and getMapAsync is still
            // called below.
            mMapView.onResume();

            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Sits outside the try, so an exception from getMapAsync reaches the caller. In
        // selectedDateFromDatabase that caller's own catch records it.
        mMapView.getMapAsync(this);

    }

    /**
     * Takes a list position rather than a Marker and scrolls the pager to that card with
     * animation. The pager's onPageSelected then updates the weather and the map.
     */
    public void onMarkerClick(int position) {
        vpBookingList.setCurrentItem(position, true);
    }

    /**
     * Looks up the city's stored weather rows on a new thread and shows the first row whose date
     * matches and whose temperature is not null. Otherwise it hides the weather views.
     */
    public void getWeatherByCityIDAndDate(final Calendar date, final int cityID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty result and a list with no usable match both end with the
                    // three weather views hidden.
                    List<Weather> weatherList = Weather.getWeatherByCity(cityID);
                    if (weatherList != null && !weatherList.isEmpty()) {
                        boolean isDataFound = false;
                        for (Weather weather : weatherList) {
                            // The date is formatted with Utils.sdfDateToSend and compared as a
                            // string to the stored row's date. Only the calendar day matters, not
                            // the time of day.
                            if (Utils.sdfDateToSend.format(date.getTime()).equals(weather.getDate())) {
                                if (weather.getTemperature() != null) {
                                    isDataFound = true;
                                    // Replaces the HTML degree entity with the ° character, so a
                                    // stored "25&#176;C" is shown as "25°C".
                                    String temp = "" + weather.getTemperature().replace("&#176;", "\u00b0");
                                    final String imageLink = weather.getImg_link();

                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    ll_weather.setVisibility(View.VISIBLE);
                                                    tempDegree.setVisibility(View.VISIBLE);
                                                    ivWeather.setVisibility(View.VISIBLE);
                                                    tempDegree.setText(temp);
                                                    // The icon is loaded with Ion using the current last
                                                    // activity as context. Ion loads it asynchronously
                                                    // into ivWeather.
                                                    Ion.with(MainApplication.sLastActivity).load(imageLink).intoImageView(ivWeather);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // Stops at the first match. A later row for the same date is
                                    // never used, and a matching row with a null temperature is
                                    // skipped without breaking.
                                    break;
                                }
                            }
                        }

                        // Only rows with a matching date and a non-null temperature set
                        // isDataFound, so a date match without a temperature still hides the
                        // weather.
                        if (!isDataFound) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ll_weather.setVisibility(View.GONE);
                                            tempDegree.setVisibility(View.GONE);
                                            ivWeather.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }


                    } else {
                        // An empty or null list also hides the weather, so a stale temperature
                        // from another card or city does not stay on screen.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ll_weather.setVisibility(View.GONE);
                                        tempDegree.setVisibility(View.GONE);
                                        ivWeather.setVisibility(View.GONE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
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


    /**
     * Handles results by request code: 1 opens a follow-up dialog for the returned booking, 2
     * refreshes through onResume, and 11 re-checks the overlay permission.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The booking id comes from the "booking_id" extra, with −1 as the default when
                // the extra is missing.
                final Booking booking = Booking.getByID(data.getIntExtra("booking_id", -1));
                // A completed booking triggers the payment dialog only when billing info is shown.
                // Otherwise the in-progress check below runs, and it does not match a completed
                // status.
                if (isShowBillingInfo && booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                    if (booking.getInvoices() != null) {
                        // The payment dialog is offered only when the invoice has no merged
                        // invoice id (0). A booking without invoices gets no dialog.
                        if (booking.getInvoices().getMerged_invoice_id() == 0) {
                            // The dialog is posted to the pager's queue and shown only if the
                            // activity is not finishing, so it is not shown on an activity that is
                            // being closed.
                            vpBookingList.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        DialogFragment newFragment = CollectPaymentBookingDetailsDialog.getInstance(booking.getId());
                                        if (!isFinishing()) {
                                            newFragment.show(getSupportFragmentManager(), "collect payment");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                        }
                    }
                } else if (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress))) {
                    // getNextVisit's boolean result decides the dialog: the next-visit scheduler
                    // opens only when it returns false. The dialog reports back through
                    // AddNextScheduleVisitCallBack.
                    boolean isAdded = getNextVisit(booking);
                    if (!isAdded) {
                        vpBookingList.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DialogFragment dialogFragment = AddNextScheduleVisitDialog.newInstance(booking);
                                    if (!isFinishing()) {
                                        dialogFragment.show(getSupportFragmentManager(), "NextSchedule");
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
        } else if (requestCode == 2) {
            // Re-runs onResume directly so the dashboard reloads after the launched screen
            // returns, whatever its result code.
            onResume();
        } else if (requestCode == 11) {
            // On API 23 and later, the leave-now alarms are prepared only once the overlay
            // permission has actually been granted. Below API 23, or when it is still denied,
            // nothing happens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    prepareLeaveNowAlarms();
                }
            }
        }
    }


}
