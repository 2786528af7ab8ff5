/*
 * Drives a chat-start screen whose first row is always a search bar and whose later rows are
 * booking results stored in mDataSet, a list shared with StartNewChatActivity. The search row
 * writes the query, the page number and the endless-scroll state straight into the activity's
 * public fields and asks the activity to fetch bookings. Clearing the query or pressing the home
 * action cuts mDataSet back to its first entry. Tapping a booking opens DiscussionBookingActivity
 * with the booking and the stored customer credentials, but only while MainApplication.isConnected
 * is true.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.respone.customer.CustomerBookingsWithLastConversationResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.activity.StartNewChatActivity;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

public class StartNewChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index 0 holds a placeholder for the search row and is never read. Entries from index 1 on
     * are cast to booking result objects when bound.
     */
    private ArrayList<Serializable> mDataSet;
    /**
     * Position 0 gets this view type, and getItemViewType returns 2 for every other position.
     */
    private final int SEARCH_ITEM = 1;
    private StartNewChatActivity startNewChatActivity;

    public StartNewChatAdapter(ArrayList<Serializable> list, StartNewChatActivity startNewChatActivity) {
        this.mDataSet = list;
        this.startNewChatActivity = startNewChatActivity;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;
        if (viewType == SEARCH_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_start_new_chat_search_item, parent, false);
            viewHolder = new SearchViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.customer_item_start_new_chat_booking_details, parent, false);
            viewHolder = new ItemViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The listeners are attached again on each bind of the search row, so each new listener
        // replaces the one set before.
        if (position == 0) {
            SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
            setUpSearch(searchViewHolder.floatingSearchView);


            searchViewHolder.floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
                @Override
                public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                    String query = searchSuggestion.getBody();
                    // A null or empty suggestion body is ignored. A real one starts a new search
                    // from page 1, and resetState lets the endless scroll listener load later
                    // pages again.
                    if (query != null && !query.isEmpty()) {
                        startNewChatActivity.searchQuery = query;
                        startNewChatActivity.pageNum = 1;
                        startNewChatActivity.endlessLastRecyclerView.resetState();
                        startNewChatActivity.getCustomerBookingsWithConversation(query);
                    }
                }

                @Override
                public void onSearchAction(String query) {

                    if (query != null && !query.isEmpty()) {
                        startNewChatActivity.searchQuery = query;
                        startNewChatActivity.pageNum = 1;
                        startNewChatActivity.endlessLastRecyclerView.resetState();
                        startNewChatActivity.getCustomerBookingsWithConversation(query);
                    } else {
                        startNewChatActivity.searchQuery = query;
                        startNewChatActivity.pageNum = 1;
                        // The size is taken before trimming because the removal notice needs the
                        // old count. With a size of 5, index 1 is removed four times, leaving only
                        // the search placeholder, and rows 1 to 4 are reported as removed. With a
                        // size of 1 the loop does nothing and a zero-length range is reported.
                        int size = mDataSet.size();
                        for (int i = 1; i < size; i++)
                            mDataSet.remove(1);
                        startNewChatActivity.customer_fragment_no_booking_found.setVisibility(View.GONE);
                        // The activity's temporary booking list is cleared together with mDataSet,
                        // so neither keeps results from the previous query.
                        startNewChatActivity.allCustomerBookingsListTemp.clear();
                        notifyItemRangeRemoved(1, size - 1);
                    }

                }
            });

            searchViewHolder.floatingSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
                @Override
                public void onSearchTextChanged(String oldQuery, final String newQuery) {

                    // Typing never fetches anything here. Only a change from non-empty to empty is
                    // handled, so "ab" to "" trims the list, while "" to "a" does nothing.
                    if (newQuery.equals("") && !oldQuery.equals("")) {
                        // query was cleared: drop all results, keeping only the search row
                        startNewChatActivity.searchQuery = newQuery;
                        startNewChatActivity.pageNum = 1;
                        int size = mDataSet.size();
                        for (int i = 1; i < size; i++)
                            mDataSet.remove(1);
                        startNewChatActivity.customer_fragment_no_booking_found.setVisibility(View.GONE);
                        startNewChatActivity.allCustomerBookingsListTemp.clear();
                        notifyItemRangeRemoved(1, size - 1);

                    }
                }
            });


        } else {
            // A null entry leaves the row without any text or click listener set.
            if (mDataSet.get(position) != null) {
                ItemViewHolder myViewHolder = (ItemViewHolder) holder;
                CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject booking = (CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject) mDataSet.get(position);

                myViewHolder.tvAddress.setText(booking.getBooking_address());
                myViewHolder.tvBokNum.setText(booking.getBooking_num());
                // Both branches set the visibility because holders are reused. If the last message
                // id is the string "0", in any case, the chat label is hidden.
                if (booking.getLast_msg_id().equalsIgnoreCase("0"))
                    myViewHolder.tvChat.setVisibility(View.GONE);
                else
                    myViewHolder.tvChat.setVisibility(View.VISIBLE);

                myViewHolder.llBokDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When MainApplication.isConnected is false, no screen opens and only the
                        // no-connection message is shown.
                        if (MainApplication.isConnected) {

                            Intent intent = new Intent(startNewChatActivity, DiscussionBookingActivity.class);
                            intent.putExtra("booking_num", booking.getBooking_num());
                            intent.putExtra("booking_id", booking.getBooking_id());
                            // The customer id falls back to 0 and the access code to an empty
                            // string when they are missing from "CUSTOMER_SETTING". The access
                            // code is sent under the extra name "access_token".
                            SharedPreferences preference = startNewChatActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                            final int customerId = preference.getInt("customer_id", 0);
                            final String aToken = preference.getString("access_code", "");
                            intent.putExtra("customer_id", customerId);
                            intent.putExtra("access_token", aToken);
                            // Status, phone, mobile and name are sent as empty strings from this
                            // screen.
                            intent.putExtra("booking_status", "");
                            intent.putExtra("customer_phone1", "");
                            intent.putExtra("customer_mobile", "");
                            intent.putExtra("customer_name", "");
                            // The booking's last message id is passed as the discussion id, and it
                            // may be "0".
                            intent.putExtra("discussion_id", booking.getLast_msg_id());
                            intent.putExtra("booking_address", booking.getBooking_address());
                            intent.putExtra("isFromChat", true);
                            // Request code 1 sends the result back to StartNewChatActivity's
                            // onActivityResult.
                            startNewChatActivity.startActivityForResult(intent, 1);
                        } else MsgWrapper.MsgNoInternetConnection();


                    }
                });

            }

        }

    }

    @Override
    public int getItemCount() {
        // The count includes the search row, so a list holding only the placeholder shows just the
        // search bar.
        return mDataSet.size();
    }


    private class SearchViewHolder extends RecyclerView.ViewHolder {

        FloatingSearchView floatingSearchView;

        private SearchViewHolder(View itemView) {
            super(itemView);
            floatingSearchView = (FloatingSearchView) itemView.findViewById(R.id.floating_search_view);

        }

    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView tvBokNum, tvAddress, tvChat;
        LinearLayout llBokDetails;


        private ItemViewHolder(View itemView) {
            super(itemView);
            tvBokNum = (TextView) itemView.findViewById(R.id.tv_Bok_num);
            tvAddress = (TextView) itemView.findViewById(R.id.tv_address);
            llBokDetails = (LinearLayout) itemView.findViewById(R.id.ll_item_booking_details);
            tvChat = (TextView) itemView.findViewById(R.id.tv_chat);

        }


    }


    /**
     * Applies the text and hint colours, then attaches the home and focus listeners to the search
     * view.
     */
    private void setUpSearch(FloatingSearchView floatingSearchView) {
        floatingSearchView.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_333));
        floatingSearchView.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_gray_ccc));

        floatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
            @Override
            public void onHomeClicked() {
                // The trimming matches the cleared-query path, but it leaves searchQuery unchanged
                // and does not hide the no-booking view.
                startNewChatActivity.pageNum = 1;
                int size = mDataSet.size();
                for (int i = 1; i < size; i++)
                    mDataSet.remove(1);

                startNewChatActivity.allCustomerBookingsListTemp.clear();
                notifyItemRangeRemoved(1, size - 1);

            }
        });

        floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {

            @Override
            public void onFocus() {
            }

            @Override
            public void onFocusCleared() {
                // The keyboard is hidden when the search view loses focus.
                Utils.hideMyKeyboard(floatingSearchView);
            }
        });


    }


    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return SEARCH_ITEM;
        return 2;
    }


}
