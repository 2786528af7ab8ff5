/*
 * Shows the customer's notifications as a paged list loaded from the server. The access token,
 * customer id and date and time formats come from the "CUSTOMER_SETTING" preferences, read in
 * newInstance and again in onAttach. Once the view exists, page 1 is fetched on a background
 * thread and the result is applied on the UI thread through the attached MenuItemsActivity. The
 * scroll listener then fetches further pages as long as the last page held at least 15 items. Any
 * failure on the first page shows an error view whose try-again button reloads from page 1.
 */
package au.jallemex.customer.fragment.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.NotificationResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllNotification;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.customer.activity.MenuItemsActivity;
import au.jallemex.customer.adapter.CustomerNotificationAdapter;
import au.jallemex.customer.interfaces.IOnBackPressedWithBooleanListener;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;

public class NotificationFragment extends Fragment implements IOnBackPressedWithBooleanListener {

    RecyclerView rvNotification;
    CustomerNotificationAdapter customerNotificationAdapter;
    MenuItemsActivity menuItemsActivity;
    /**
     * Holds only the most recent page. It is cleared on the background thread before each request
     * and filled on the UI thread, and its size decides whether scrolling may request another
     * page.
     */
    ArrayList<AllNotification> notificationListTemp = new ArrayList<>();
    /**
     * The list the adapter shows. The first page replaces this reference with the response's own
     * list, and each later page is appended to that same list, so the adapter sees the new items
     * after notifyDataSetChanged.
     */
    ArrayList<AllNotification> allNotifications = new ArrayList<>();
    public String date_format, time_format;
    LinearLayout llNoData;
    ProgressBar pbLoad;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    LinearLayout ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg;
    TextView tv_error_description;
    Button btn_try_again;
    public String accessToken;
    /**
     * Stays -1 when the preferences hold no customer_id, and is sent to the server as it is.
     */
    public int customer_id;

    /**
     * Settings are read from preferences here and again in onAttach, so a fragment recreated by
     * the system without this factory still has them.
     */
    public static NotificationFragment newInstance(Context context) {
        NotificationFragment notificationFragment = new NotificationFragment();
        notificationFragment.setCustomerPayment(context);
        return notificationFragment;
    }

    /**
     * A missing string key becomes "" and a missing id becomes -1, so these fields are never null
     * after this call.
     */
    public void setCustomerPayment(Context context) {
        SharedPreferences shref = context.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        date_format = shref.getString("date_format", "");
        time_format = shref.getString("time_format", "");
        accessToken = shref.getString("access_code", "");
        customer_id = shref.getInt("customer_id", -1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        rvNotification = (RecyclerView) view.findViewById(R.id.rv_notification);
        pbLoad = view.findViewById(R.id.activity_notification_pbLoad);
        llNoData = view.findViewById(R.id.ll_no_data);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = view.findViewById(R.id.ll_loading_placeholders);
        ll_error = (LinearLayout) view.findViewById(R.id.ll_error);
        img_error_icon = (ImageView) view.findViewById(R.id.img_error_icon);
        tv_error_msg = (TextView) view.findViewById(R.id.tv_error_msg);
        tv_error_description = (TextView) view.findViewById(R.id.tv_error_description);
        btn_try_again = (Button) view.findViewById(R.id.btn_try_again);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rvNotification.setLayoutManager(mLayoutManager);
        rvNotification.setNestedScrollingEnabled(false);
        // Each load-more event asks for page current_page + 1, so the listener's counter has to
        // stay one behind the page last fetched.
        rvNotification.addOnScrollListener(new IEndlessLastRecyclerView(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemCount, RecyclerView view) {
                // When offline, scrolling to the end does nothing and shows no message; only the
                // first-page load shows the no-connection view.
                if (MainApplication.isConnected) {
                    // A page shorter than 15 items is treated as the last one. For example, if the
                    // latest page held 9 items, no further request is made, and a full page of 15
                    // allows the next one.
                    if (notificationListTemp.size() >= 15) {
                        pbLoad.setVisibility(View.VISIBLE);
                        //load more items
                        int next_page = current_page + 1;
                        setViewWithData(next_page);
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load runs here rather than in onCreateView because setViewWithDataFirstRow
        // needs the views bound there, starting with the list and the shimmer.
        setViewWithDataFirstRow();
    }

    //set recycler view with data start from first row - set page number equal to 1
    private void setViewWithDataFirstRow() {
        // Runs on the calling UI thread before the request starts, so the placeholders appear at
        // once and the list is hidden until data arrives.
        startShimmerAnimation();
        try {
            if (MainApplication.isConnected) {
                // The request blocks, so it runs off the UI thread. Every view change after it is
                // posted back through runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            notificationListTemp.clear();
                            // Page numbering starts at 1, and load-more requests go on from 2.
                            final NotificationResponse customerNotificationResponse = RequestWrapper.getCustomerNotificationByPageNumber(customer_id, accessToken, 1);
                            // On a null or unauthorised response the shimmer is stopped and the
                            // retry view is shown.
                            if (customerNotificationResponse != null && customerNotificationResponse.getAuthrezed()) {
                                // menuItemsActivity is set in onAttach and serves here only as the
                                // way onto the UI thread.
                                menuItemsActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                            /*set shimmer invisible and recyclerview visible */
                                        stopShimmerAnimation();
                                        // A null list from the server is skipped here, and the
                                        // same null then takes the no-data branch below.
                                        if (customerNotificationResponse.getAllNotification() != null) {
                                            notificationListTemp.addAll(customerNotificationResponse.getAllNotification());
                                        }
                                        allNotifications = customerNotificationResponse.getAllNotification();
                                        if (allNotifications != null && allNotifications.size() > 0) {
                                            // A new adapter is built on every first-page load, so
                                            // a retry from the error view replaces the earlier
                                            // adapter and its list.
                                            customerNotificationAdapter = new CustomerNotificationAdapter(allNotifications, menuItemsActivity, accessToken, customer_id);
                                            rvNotification.setVisibility(View.VISIBLE);
                                            llNoData.setVisibility(View.GONE);
                                            rvNotification.setAdapter(customerNotificationAdapter);
                                        } else {
                                            rvNotification.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.VISIBLE);
                                        }
                                        pbLoad.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                showFirstPageError();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            showFirstPageError();
                        }
                    }
                }).start();
            } else {
                // The offline case shows the no-connection view at once, without starting a
                // thread.
                stopShimmerAnimation();
                showErrorView(
                        VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                        MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // this method show when loading next page
    private void setViewWithData(final int pageNumber) {
        try {
            if (MainApplication.isConnected) {
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            notificationListTemp.clear();
                            // Taken before the new page arrives: with 15 items shown it is 14.
                            // After the append, the list scrolls to that index, which keeps the
                            // reader at the last item they had already seen.
                            final int finalIndex = allNotifications.size() - 1;
                            final NotificationResponse customerNotificationResponse = RequestWrapper.getCustomerNotificationByPageNumber(customer_id, accessToken, pageNumber);
                            if (customerNotificationResponse != null && customerNotificationResponse.getAuthrezed()) {
                                menuItemsActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both lists take the new page: the temporary list for the
                                        // 15-item check, and allNotifications for the adapter.
                                        notificationListTemp.addAll(customerNotificationResponse.getAllNotification());
                                        allNotifications.addAll(customerNotificationResponse.getAllNotification());
                                        customerNotificationAdapter.notifyDataSetChanged();
                                        rvNotification.getLayoutManager().scrollToPosition(finalIndex);
                                        // The footer progress bar is hidden here on success, and
                                        // by hideLoadMoreProgress on failure or an unauthorised reply.
                                        pbLoad.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                hideLoadMoreProgress();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            hideLoadMoreProgress();
                        }
                    }
                }).start();
            } else {
                stopShimmerAnimation();
                showErrorView(
                        VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                        MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Called from the background thread. The shimmer is stopped through runOnUiThread, and
     * showErrorView posts its own UI work. Both are skipped once the fragment has no activity. The
     * text is always the no-connection message, also for an unauthorised reply.
     */
    private void showFirstPageError() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopShimmerAnimation();
                }
            });
        }
        showErrorView(
                VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again)
        );
    }

    /**
     * A failed later page only hides the footer progress bar. The items already shown stay, and no
     * error view appears.
     */
    private void hideLoadMoreProgress() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pbLoad.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MenuItemsActivity; any other host makes this cast throw a
        // ClassCastException.
        menuItemsActivity = (MenuItemsActivity) context;
        // Reading the settings again here keeps the token and customer id set when the system
        // recreates the fragment through its no-argument constructor.
        setCustomerPayment(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /*start animation with specific order and update views properly*/
    private void startShimmerAnimation() {
          /*set shimmer visible and recyclerview invisible */
        rvNotification.setVisibility(View.GONE);
        ll_loading_placeholders.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
    }

    /*stop animation with specific order and update views properly*/
    private void stopShimmerAnimation() {
          /*set shimmer invisible */
        ll_loading_placeholders.setVisibility(View.GONE);
        // Only the placeholders are hidden here. The callers decide afterwards whether the list or
        // the no-data layout becomes visible.
        mShimmerViewContainer.useDefaults();
    }

    /**
     * The whole update is posted to the UI thread, so this can be called from the request thread.
     * It does nothing while the fragment has no activity.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ll_error.setVisibility(View.VISIBLE);
                        img_error_icon.setImageDrawable(icon);
                        tv_error_msg.setText(error_title);
                        tv_error_description.setText(error_description);
                        // The listener is set again on every call and replaces the one before. A
                        // tap while still offline does nothing; once connected, it hides the error
                        // view and reloads from page 1.
                        btn_try_again.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (MainApplication.isConnected) {
                                    ll_error.setVisibility(View.GONE);
                                    setViewWithDataFirstRow();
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
    }

    @Override
    public boolean onBackPressedWithBoolean() {
        return false;
    }


}
