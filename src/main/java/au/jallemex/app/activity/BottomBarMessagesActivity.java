/*
 * Shows the contractor's discussions in a RecyclerView that supports pull-to-refresh. On creation,
 * setValue loads on a background thread, using the response cached in Utils.Messages or fetching
 * and caching one when the cache is empty. Pull-to-refresh and a result returned with
 * "isDiscussionSend" fetch again without the cache and overwrite it. Results reach the UI through
 * setAdapter, which posts to MainApplication.sLastActivity's UI thread. On the load and refresh
 * paths, a null response, a null result or a failed authorisation check shows an error dialog.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.BottomBarMessagesListAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.DiscussionByContractorObjectResult;
import au.jallemex.app.api.respone.DiscussionByContractorResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.DialogAction;
import au.jallemex.app.view.BottomNavigation;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;
import java.util.List;

public class BottomBarMessagesActivity extends BaseActivity implements DialogAction {


    private final int NAVIGATE_MENU_ON_BOARDING_TYPE = 1;
    Toolbar toolBar;

    BottomNavigation bottomActionBar;

    TextView tvBack;


    /**
     * The back control, which opens HomesActivity with a slide animation instead of finishing this
     * activity.
     */
    TextView ta_back;
    IconTextView taSearch;

    RecyclerView rvMessages;

    TextView tvNoMessages;

    SwipeRefreshLayout mSwipeRefreshLayout;

    ProgressBar pbMessages;

    BottomBarMessagesListAdapter mAdapter;

    /**
     * Kept so setAdapter can remove the previous scroll listener before adding a new one.
     */
    private RecyclerView.OnScrollListener mScrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_bar_messages);


        toolBar = (Toolbar) findViewById(R.id.acticity_bottom_bar_messages_toolBar);


        bottomActionBar = (BottomNavigation) findViewById(R.id.bottom_nav);

        tvBack = (TextView) findViewById(R.id.tv_back);

        ta_back = (TextView) findViewById(R.id.ta_back);
        taSearch = (IconTextView) findViewById(R.id.ta_search);

        rvMessages = (RecyclerView) findViewById(R.id.activity_bottom_bar_messages_rvMessages);
        tvNoMessages = (TextView) findViewById(R.id.activity_bottom_bar_messages_tvNoMessages);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_bottom_bar_messages_swipeRefreshLayout);
        pbMessages = (ProgressBar) findViewById(R.id.activity_bottom_bar_messages_pbMessages);
        afterViews();
    }

    public void afterViews() {

        setSupportActionBar(toolBar);




        Utils.setHardwareAcceleratedON(getWindow());



        tvBack.setText(R.string.messages);






        // The search control is hidden on this screen, even though a click listener is attached to
        // it below.
        taSearch.setVisibility(View.GONE);

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), HomesActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

            }
        });
        taSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SearchActivity.class);
                startActivity(intent);
            }
        });

        // Starts the first load once the views and listeners are ready.
        setValue();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        // Tints the refresh spinner with the app's primary colour.
        mSwipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary));



    }


    @Override
    protected void onResume() {
        super.onResume();
        bottomActionBar.setSelectedItem();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK. The "isDiscussionSend" extra defaults to false, so a result
        // without it triggers no reload.
        if (resultCode == RESULT_OK) {
            boolean isSend =
                    data.getBooleanExtra("isDiscussionSend", false);

            Log.i("BottomBarMessages", "isDiscussionSend = " + isSend);

            if (isSend) {
                Thread mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Fetches fresh instead of reading the cache, then stores the result so a
                        // later setValue sees the updated list.
                        final DiscussionByContractorResponse discussionByContractorResponse = RequestWrapper.getAllDiscussionByContractor();
                        Utils.Messages.INSTANCE.setMessages(discussionByContractorResponse);
                        // A failed response on this path leaves the list unchanged and shows no
                        // error dialog, unlike setAfterRefresh.
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (discussionByContractorResponse != null && discussionByContractorResponse.getResult() != null && discussionByContractorResponse.isAuthrezed()) {
                                    setAdapter(discussionByContractorResponse.getResult().getResult());
                                }
                            }
                        });
                    }
                });
                mThread.start();

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pull-to-refresh is used only when connected; offline it shows the no-connection message and
     * resets the refreshing state.
     */
    void refreshItems() {
        if (MainApplication.isConnected) {
            refresh();
        } else {
            MsgWrapper.MsgNoInternetConnection();
            onItemsLoadComplete();
        }
    }

    /**
     * Stops the pull-to-refresh spinner. It is called after both the success and error branches of
     * a refresh, and when the device is offline.
     */
    private void onItemsLoadComplete() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void okLister() {
        finish();
    }

    /**
     * Runs the network call off the UI thread and hands the response to setAfterRefresh. An
     * exception thrown by the fetch is only printed, so in that case setAfterRefresh never runs.
     */
    public void refresh() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DiscussionByContractorResponse discussionByContractorResponse = RequestWrapper.getAllDiscussionByContractor();
                    setAfterRefresh(discussionByContractorResponse);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Posts the result handling to the UI thread of the last activity. The response is cached
     * before it is checked, so even a failed response replaces the cached one. onItemsLoadComplete
     * runs after either branch, so the spinner stops on both success and error.
     */
    public void setAfterRefresh(final DiscussionByContractorResponse discussionByContractorResponse) {

        // When no activity is recorded, nothing runs, and the refresh spinner is not cleared.
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Utils.Messages.INSTANCE.setMessages(discussionByContractorResponse);
                        if (discussionByContractorResponse != null && discussionByContractorResponse.getResult() != null && discussionByContractorResponse.isAuthrezed()) {
                            setAdapter(discussionByContractorResponse.getResult().getResult());
                        } else {
                            showServerError();
                        }
                        onItemsLoadComplete();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Does the first load on a background thread and is cache-first. Offline, it only shows the
     * no-connection message and never shows the progress bar.
     */
    public void setValue() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (MainApplication.isConnected) {
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (pbMessages != null) {
                                            pbMessages.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }


                        // A second visit in the same process reuses the cached response and makes
                        // no request. Only an empty cache triggers a fetch.
                        DiscussionByContractorResponse discussionByContractorResponse = Utils.Messages.INSTANCE.getMessages();
                        if (discussionByContractorResponse == null) {
                            discussionByContractorResponse = RequestWrapper.getAllDiscussionByContractor();
                            Utils.Messages.INSTANCE.setMessages(discussionByContractorResponse);
                        }

                        if (discussionByContractorResponse != null && discussionByContractorResponse.getResult() != null && discussionByContractorResponse.isAuthrezed()) {
                            // setAdapter posts its own work to the UI thread, so calling it from
                            // this background thread is allowed.
                            setAdapter(discussionByContractorResponse.getResult().getResult());
                        } else {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (pbMessages != null) {
                                                pbMessages.setVisibility(View.GONE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                            // Called from the background thread; the dialog is shown on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showServerError();
                                }
                            });
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Builds the error dialog's arguments with the keys "isError", "type" and "message". Any
     * exception while showing it is sent to Crashlytics and printed instead of being thrown.
     */
    private void showServerError() {
        try {
            Bundle mBundle = new Bundle();
            mBundle.putBoolean("isError", true);
            mBundle.putString("type", getString(R.string.Error));
            mBundle.putString("message", getString(R.string.try_again_later));
            General_dialog mDialog = new General_dialog();
            mDialog.show(getSupportFragmentManager(), "isError");
            mDialog.setArguments(mBundle);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread, hides the progress bar, and installs a new layout manager and
     * adapter on each call. A null or empty list still produces one row, because the placeholder
     * entry is used.
     */
    public void setAdapter(final List<DiscussionByContractorObjectResult> discussionByContractorObjectResult) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        pbMessages.setVisibility(View.GONE);
                        rvMessages.setHasFixedSize(true);
                        rvMessages.setLayoutManager(new WrapContentLinearLayoutManager(MainApplication.sContext));
                        if (discussionByContractorObjectResult != null && discussionByContractorObjectResult.size() > 0) {

                            mAdapter = new BottomBarMessagesListAdapter(discussionByContractorObjectResult, MainApplication.sLastActivity);
                            rvMessages.setAdapter(mAdapter);
                        } else {

                            // No discussions yet: show a single placeholder contractor discussion entry
                            List<DiscussionByContractorObjectResult> mDiscussionByContractorObjectResults = new ArrayList<>();
                            // The placeholder has an empty user name and the contractor_discussion
                            // type, so the adapter renders it as the contractor conversation
                            // entry.
                            DiscussionByContractorObjectResult discussionByContractorObjectResult = new DiscussionByContractorObjectResult();
                            discussionByContractorObjectResult.setUser_name("");
                            discussionByContractorObjectResult.setType(Utils.DiscussionType.contractor_discussion);
                            mDiscussionByContractorObjectResults.add(discussionByContractorObjectResult);

                            mAdapter = new BottomBarMessagesListAdapter(mDiscussionByContractorObjectResults, MainApplication.sLastActivity);
                            rvMessages.setAdapter(mAdapter);

                        }


                        // Each call replaces the previous scroll listener on the same
                        // RecyclerView, so only one sets the elevation.
                        if (mScrollListener != null) {
                            rvMessages.removeOnScrollListener(mScrollListener);
                        }
                        mScrollListener = new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                // View.setElevation needs API 21, so on older devices the toolbar
                                // never changes.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    // canScrollVertically(-1) is true once the list is scrolled
                                    // down from the top. For example, after scrolling one row the
                                    // toolbar gets 6dp of elevation, and back at the top it gets
                                    // 0.
                                    if (recyclerView.canScrollVertically(-1)) {
                                        toolBar.setElevation(Utils.dpToPx(6));

                                    } else {
                                        toolBar.setElevation(0);
                                    }
                                }
                            }
                        };
                        rvMessages.addOnScrollListener(mScrollListener);
                    } catch (Exception e) {
                        // Errors while binding the list are sent to Crashlytics, so the screen
                        // stays up without a populated list.
                        FirebaseCrashlytics.getInstance().recordException(e);

                        e.printStackTrace();
                    }
                }
            });
        }

    }

    // Swallows RecyclerView inconsistency errors thrown during layout
    private class WrapContentLinearLayoutManager extends LinearLayoutManager {
        private WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                Log.e("Error", "IndexOutOfBoundsException in RecyclerView happened");
            }
        }
    }

}
