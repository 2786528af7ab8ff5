/*
 * Shows the customer's bookings, each with its latest chat message, in a paged RecyclerView, and
 * lets the loaded list be narrowed locally by booking number. getCustomerBookingsWithConversation
 * fetches one page on a worker thread and posts every view and list change back to the UI thread.
 * The endless-scroll listener set up in onCreate raises pageNum and fetches again while full pages
 * keep arriving. Three lists share state: the adapter list with a header at index 0, the last page
 * received, and every booking loaded so far. When a chat screen returns, onActivityResult patches
 * the matching rows and collects the change, and onBackPressed hands those changes to the caller.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.customer.CustomerBookingsWithLastConversationResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;
import au.jallemex.customer.adapter.StartNewChatAdapter;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.FormBody;

public class StartNewChatActivity extends CustomerBaseActivity {

    RecyclerView rvCustomerBookings;
    StartNewChatAdapter startNewChatAdapter;
    LinearLayout llRemove,ll_error;
    ProgressBar pbLoad, progressbar;
    /**
     * 1-based page sent as page_number. onLoadMore raises it before a fetch, and the offline path
     * lowers it again so the same page is asked for next time. A value of 1 also means the list is
     * rebuilt from scratch and the full-screen progressbar is used instead of pbLoad.
     */
    public int pageNum = 1;
     /**
      * Attached to the RecyclerView in onCreate; its loading flag blocks further onLoadMore
      * fetches and is cleared here on the offline and exception paths.
      */
     public IEndlessLastRecyclerView endlessLastRecyclerView;
    /**
     * Backing list of the adapter. Index 0 always holds the string "header", so bookings start at
     * index 1 and every loop over bookings begins there.
     */
    ArrayList<Serializable> allCustomerBookingsList = new ArrayList<>();
    /**
     * Keywords sent with each fetch, including load-more and try-again fetches; filter() does not
     * read it.
     */
    public String searchQuery;
    /**
     * Last non-null intent returned by a child screen; onBackPressed passes it, possibly null, to
     * the caller.
     */
    private Intent returnedIntent;
    NestedScrollView scrollView;

    /**
     * Holds only the bookings of the most recent authorised response. A size of at least 15 is
     * what lets onLoadMore ask for another page.
     */
    public ArrayList<Serializable> allCustomerBookingsListTemp = new ArrayList<>();
    /**
     * The source list for filter(). It holds every booking loaded so far, without the header,
     * which filter() puts back at index 0.
     */
    ArrayList<Serializable> tempAllCustomerBookingsList = new ArrayList<>();

    /**
     * Shown when an authorised response has no bookings and the adapter list holds nothing past
     * the header; hidden when a fetch starts or bookings arrive.
     */
    public RelativeLayout customer_fragment_no_booking_found;
    /**
     * Container that showErrorView hides while ll_error is shown and that the try-again button
     * restores.
     */
    RelativeLayout rl_container_start_new_chat;


    ImageView  img_error_icon;
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_start_new_chat);
        rvCustomerBookings = findViewById(R.id.rv_customer_bookings);
        llRemove = findViewById(R.id.ll_remove);
        pbLoad = findViewById(R.id.activity_start_new_chat_pbLoad);
        progressbar = findViewById(R.id.progressbar);
        scrollView = findViewById(R.id.scrollView);
        customer_fragment_no_booking_found = findViewById(R.id.customer_fragment_no_booking_found);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        rl_container_start_new_chat = findViewById(R.id.rl_container_start_new_chat);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvCustomerBookings.setLayoutManager(mLayoutManager);
        // Turns off the RecyclerView's own nested scrolling.
        rvCustomerBookings.setNestedScrollingEnabled(false);
        // All three lists start empty and the "header" placeholder goes in before the adapter is
        // created, so the adapter never sees a list without it.
        allCustomerBookingsList.clear();
        allCustomerBookingsListTemp.clear();
        tempAllCustomerBookingsList.clear();
        allCustomerBookingsList.add("header");
        startNewChatAdapter = new StartNewChatAdapter(allCustomerBookingsList, this);
        rvCustomerBookings.setAdapter(startNewChatAdapter);

        llRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        endlessLastRecyclerView = new IEndlessLastRecyclerView(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // Asks for the next page only when the previous page returned at least 15 bookings
                // and no fetch is marked as loading; a shorter page stops paging. The page and
                // totalItemsCount arguments are ignored in favour of pageNum.
                if (allCustomerBookingsListTemp.size() >= 15 && !loading) {
                    pageNum++;
                    getCustomerBookingsWithConversation(searchQuery);
                }
            }
        };

        //binds the recycler view with "endlessLastRecyclerView" listener
        rvCustomerBookings.addOnScrollListener(endlessLastRecyclerView);

    }

    /*
     * onResume
     * call when activity is resumed foreground
     * */
    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the app's last activity; showErrorView posts to it and the
        // server-error text is read from it, so it must point here while a fetch runs.
        MainApplication.sLastActivity = StartNewChatActivity.this;
    }


    /**
     * Rebuilds the adapter list from tempAllCustomerBookingsList with no network call: the header
     * first, then every loaded booking when text is empty, otherwise those whose booking number
     * contains text, ignoring case in the default locale. For example, with bookings "AB12" and
     * "CD34", text "b1" keeps only "AB12". A null text throws on isEmpty and is only recorded.
     */
    public void filter(String text) {
        try {
            if (allCustomerBookingsList != null) {
                allCustomerBookingsList.clear();
                allCustomerBookingsList.add("header");
                if (text.isEmpty() || text.equals("")) {
                    if(tempAllCustomerBookingsList != null){
                        allCustomerBookingsList.addAll(tempAllCustomerBookingsList);
                    }

                } else {
                    for (Serializable s : tempAllCustomerBookingsList) {
                        // Every entry of the source list is cast to a booking result; any other
                        // type throws ClassCastException, which the catch below records.
                        CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject result = (CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject) s;
                        String PostCode =  text.toLowerCase(Locale.getDefault());
                        if (result.getBooking_num().toLowerCase(Locale.getDefault()).contains(PostCode)) {
                            // Skips an entry already present, as judged by the result object's
                            // equals.
                            if(!allCustomerBookingsList.contains(result)) {
                                allCustomerBookingsList.add(result);
                            }
                        }
                    }
                }

                // A whole-list refresh because the filtered set can change anywhere; an adapter is
                // created and attached only if none exists yet.
                if (startNewChatAdapter != null) {
                    startNewChatAdapter.notifyDataSetChanged();
                } else {
                    startNewChatAdapter = new StartNewChatAdapter(allCustomerBookingsList, this);
                    rvCustomerBookings.setAdapter(startNewChatAdapter);
                }

            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * getCustomerBookingsWithConversation
     * call this method to get booking in customer app
     *
     * @param search KEYWORDS
     */
    public void getCustomerBookingsWithConversation(String search) {

        // Runs the request off the UI thread. Runnables posted with runOnUiThread run in the order
        // they were posted, so the page-1 clear below always runs before the new rows are added.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (MainApplication.isConnected) {

                        /*
                         * code run in main UI thread
                         * */
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // pageNum is read when this runnable runs, not when it was
                                    // posted; the first page uses the full-screen progressbar,
                                    // later pages the smaller pbLoad.
                                    if (pageNum == 1) {
                                        progressbar.setVisibility(View.VISIBLE);
                                    } else {
                                        pbLoad.setVisibility(View.VISIBLE);
                                    }
                                    customer_fragment_no_booking_found.setVisibility(View.GONE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });

                        // Credentials come from the CUSTOMER_SETTING preferences; missing values
                        // fall back to an empty token and customer id 0, which are still sent.
                        SharedPreferences customer_setting = StartNewChatActivity.this.getSharedPreferences("CUSTOMER_SETTING", 0);
                        String accessCode = customer_setting.getString("access_code", "");
                        int customerId = customer_setting.getInt("customer_id", 0);

                        FormBody.Builder formBody = new FormBody.Builder();
                        formBody.add("access_token", accessCode);
                        formBody.add("customer_id", String.valueOf(customerId));
                        formBody.add("page_number", String.valueOf(pageNum));
                        formBody.add("keywords", search);

                        // Blocking call on the worker thread; a null result or one that is not
                        // authorised goes to the server-error branch.
                        CustomerBookingsWithLastConversationResponse result = RequestWrapper.getCustomerBookingsWithLastConversationResponse(formBody);
                        if (result != null && result.getAuthrezed()) {


                            /*
                             * code run in main UI thread
                             * */
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Cleared for every page, so allCustomerBookingsListTemp
                                        // ends up holding only this response's bookings.
                                        allCustomerBookingsListTemp.clear();
                                        if (pageNum == 1) {
                                            int listSize = allCustomerBookingsList.size();
                                            // Deletes index 1 repeatedly to drop everything after
                                            // the header: a header plus 15 bookings gives listSize
                                            // 16, so 15 removals leave only the header and
                                            // notifyItemRangeRemoved(1, 15) is sent. With only the
                                            // header, listSize is 1 and nothing is removed.
                                            for (int i = 1; i < listSize; i++) {
                                                allCustomerBookingsList.remove(1);
                                            }
                                            // The filter source is reset too, so a first-page
                                            // reload keeps no bookings from an earlier search.
                                            tempAllCustomerBookingsList.clear();

                                            rvCustomerBookings.getAdapter().notifyItemRangeRemoved(1, listSize - 1);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                }
                            });
                            ArrayList<CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject> resultObject = result.getResult();
                            if (resultObject != null && resultObject.size() > 0) {
                                /*
                                 * code run in main UI thread
                                 * */
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            if (pageNum != 1) {
                                                pbLoad.setVisibility(View.GONE);
                                            } else {
                                                progressbar.setVisibility(View.GONE);
                                            }

                                            //  Add resultObject to the booking lists
                                            allCustomerBookingsListTemp.addAll(resultObject);
                                            // The new rows are appended after the old ones.
                                            // Example: a header plus 15 bookings is 16 entries; a
                                            // page of 10 makes 26, so the inserted range starts at
                                            // 26 - 10 = 16 with a count of 10.
                                            allCustomerBookingsList.addAll(resultObject);
                                            tempAllCustomerBookingsList.addAll(resultObject);
                                            // insert only the objects received in this response
                                            rvCustomerBookings.getAdapter().notifyItemRangeInserted(allCustomerBookingsList.size() - allCustomerBookingsListTemp.size(), allCustomerBookingsListTemp.size());
                                            customer_fragment_no_booking_found.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }


                                    }
                                });
                            } else {

                                /*
                                 * code run in main UI thread
                                 * */
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            if (pageNum != 1) {
                                                pbLoad.setVisibility(View.GONE);
                                            } else {
                                                progressbar.setVisibility(View.GONE);
                                            }



                                            // On page 1 the clearing runnable has already run, so
                                            // an empty first page always shows the no-booking
                                            // view; an empty later page leaves the existing rows
                                            // in place.
                                            if(allCustomerBookingsList.size() <= 1) {
                                                customer_fragment_no_booking_found.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                });
                            }
                        } else {

                            /*
                             * code run in main UI thread
                             * */
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        // Both bars are hidden here because this branch does not
                                        // check which page was loading.
                                        progressbar.setVisibility(View.GONE);
                                        pbLoad.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }

                                }
                            });
                            // Called on the worker thread; showErrorView posts its own work to the
                            // UI thread. The strings come from MainApplication.sLastActivity, set
                            // in onResume.
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                        }

                    } else {

                        // The offline error view is shown only when the list holds no bookings,
                        // that is only the header entry added in onCreate, or nothing.
                        if(allCustomerBookingsList.size() <= 1) {
                            /*
                             * code run in main UI thread
                             * */
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        if (pageNum != 1) {
                                            pbLoad.setVisibility(View.GONE);
                                        } else {
                                            progressbar.setVisibility(View.GONE);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }
                                }
                            });
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), getString(R.string.No_Connection), getString(R.string.check_internet_connection_and_click_try_again));
                        }

                        // Runs on every offline attempt, whether or not the error view was shown:
                        // it steps pageNum back from a load-more increment, for example 3 back to
                        // 2 and never below 1, so the next try asks for the same page, and clears
                        // the loading flag so scrolling can start a fetch again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (pageNum > 1) {
                                    pageNum--;
                                }
                                endlessLastRecyclerView.loading = false;
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception from the request or the code around it ends here; both bars
                    // are hidden and the loading flag cleared so paging can resume, then the
                    // server-error view is shown.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressbar.setVisibility(View.GONE);
                                pbLoad.setVisibility(View.GONE);
                                endlessLastRecyclerView.loading = false;
                                showErrorView(VectorDrawableCompat.create(getResources(), R.drawable.ic_server_error_gray_64dp, null), getString(R.string.Server_error), getString(R.string.try_again_later));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Swaps the list container for the error layout with the given icon, title and description,
     * posting to MainApplication.sLastActivity so it can be called from any thread. The try-again
     * button does nothing while offline; when connected it restores the list and repeats the fetch
     * with the current searchQuery and pageNum.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    rl_container_start_new_chat.setVisibility(View.GONE);
                    ll_error.setVisibility(View.VISIBLE);
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);
                    // The listener is replaced on each call, so only one handler is attached
                    // however often the error view is shown.
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainApplication.isConnected) {
                                ll_error.setVisibility(View.GONE);
                                rl_container_start_new_chat.setVisibility(View.VISIBLE);
                                getCustomerBookingsWithConversation(searchQuery);
                            }
                        }
                    });


                }catch(Exception e){
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returned intent is kept for onBackPressed, even one that reports no change.
        if (data != null) {
            returnedIntent = data;
        }

        // update the last message of the matching booking when the chat was changed
        if (data != null && data.getBooleanExtra("isUpdated", false)) {
            // Queued in ReturnUpdatedList before the null check, so the caller receives the entry
            // even when it is null.
            BookingDiscussionResultObject lastDiscussionObject = (BookingDiscussionResultObject) data.getSerializableExtra("lastDiscussionObject");
            ReturnUpdatedList.add(lastDiscussionObject);

            if (lastDiscussionObject != null) {
                // Starts at 1 to skip the header. The loop does not stop at the first match, so
                // each row whose id equals the returned booking_id (default 0) is updated.
                for (int i = 1; i < allCustomerBookingsList.size(); i++) {
                    CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject object = (CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject) allCustomerBookingsList.get(i);
                    if (object.getBooking_id() == data.getIntExtra("booking_id", 0)) {
                        // A non-zero chat size means the chat still has a message, whose time,
                        // preview and sender fields are copied onto the row; otherwise the row's
                        // last message is reset to id "0" and empty text.
                        if (lastDiscussionObject.getSizeForChatList() != 0) {
                            object.setLast_msg_time(lastDiscussionObject.getCreated());
                            // Preview text: audio_sent when isAudio is "1"; image_sent when
                            // isAudio is "0", there are images or a large path, and the decoded
                            // text is blank; otherwise the decoded text itself.
                            if (lastDiscussionObject.getIsAudio().equals("1")) {
                                object.setLast_msg(getResources().getString(R.string.audio_sent));
                            } else if (lastDiscussionObject.getIsAudio().equals("0") && ((lastDiscussionObject.getImages() != null && lastDiscussionObject.getImages().size() != 0) || (lastDiscussionObject.getLarge_path() != null && !lastDiscussionObject.getLarge_path().isEmpty())) && CustomerUtils.decodeRequestObjects(lastDiscussionObject.getUser_message()).trim().isEmpty()) {
                                object.setLast_msg(getResources().getString(R.string.image_sent));
                            } else {
                                object.setLast_msg(CustomerUtils.decodeRequestObjects(lastDiscussionObject.getUser_message()));
                            }
                            int customerId = this.getSharedPreferences("CUSTOMER_SETTING", 0).getInt("customer_id", 0);
                            // A message whose user id equals the stored customer id is labelled
                            // with the "you" string, any other with the sender's username.
                            if (lastDiscussionObject.getUser_id() == customerId) {
                                object.setLast_msg_sender_name(getResources().getString(R.string.you));
                            } else {
                                object.setLast_msg_sender_name(lastDiscussionObject.getUsername());
                            }
                            object.setLast_msg_user_id(lastDiscussionObject.getUser_id());
                            object.setLast_msg_id(lastDiscussionObject.getDiscussion_id());
                            object.setLast_msg_user_role(lastDiscussionObject.getUser_role_id());

                        } else {
                            object.setLast_msg_id("0");
                            object.setLast_msg("");
                        }
                    }
                }
                // Full refresh, since the positions of the changed rows are not tracked.
                rvCustomerBookings.getAdapter().notifyDataSetChanged();
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        // The collected changes are attached under "ReturnUpdatedList" only when a child screen
        // returned an intent; with none, the caller gets result code 1 and a null intent.
        if(returnedIntent != null) {
            Bundle bundle=new Bundle();
            bundle.putSerializable("ReturnUpdatedList",ReturnUpdatedList);
            returnedIntent.putExtras(bundle);
        }
        setResult(1, returnedIntent);
        // finish() is called instead of super.onBackPressed(), so the result set above is what the
        // caller receives.
        finish();//return back to previous activity
    }

    /**
     * Discussion objects from every changed chat, in the order they came back; sent to the caller
     * by onBackPressed.
     */
    ArrayList<Serializable>ReturnUpdatedList= new ArrayList<>();

}
