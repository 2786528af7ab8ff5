/*
 * Lists the customer's bookings that have chat activity, one card per booking showing the address,
 * the booking number, the last message with its sender and a formatted time. Tapping a card opens
 * DiscussionBookingActivity for that booking through the hosting ChatFragment. The intent carries
 * the booking data plus the customer id and access token read from the CUSTOMER_SETTING
 * preferences, and the result comes back to the fragment.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.api.respone.customer.CustomerBookingsWithLastConversationResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.DiscussionBookingActivity;
import au.jallemex.customer.fragment.menu.ChatFragment;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

public class BookingChatsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ChatFragment chatFragment;
    /**
     * Items are held as Serializable and cast to CustomerBookingsWithLastConversationResultObject
     * when bound; null entries are allowed.
     */
    private ArrayList<Serializable> mDataSet;

    public BookingChatsListAdapter(ArrayList<Serializable> items, ChatFragment chatFragment) {
        mDataSet = items;
        this.chatFragment = chatFragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.customer_item_booking_chat_details, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null item is skipped, which leaves the holder with whatever an earlier bind set.
        if (mDataSet.get(position) != null) {

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject customerBooking =
                    (CustomerBookingsWithLastConversationResponse.CustomerBookingsWithLastConversationResultObject) mDataSet.get(position);
            // The sender name, " :" and the decoded last message are joined, so sender X and
            // message Hi give "X :Hi".
            String messageFromServer = customerBooking.getLast_msg_sender_name() + " :" + CustomerUtils.decodeRequestObjects(customerBooking.getLast_msg());

            itemHolder.tvAddress.setText(customerBooking.getBooking_address());
            itemHolder.tvMessage.setText(messageFromServer);
            itemHolder.tvBokNum.setText(customerBooking.getBooking_num());
            // The time text is formatted from the last message's time in epoch milliseconds.
            itemHolder.tvTime.setText(CustomerUtils.getTimeMessages(customerBooking.getLast_msg_time().getTime()));

            itemHolder.cvChatDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is disabled while the intent is built and launched, then passed to
                    // CustomerUtils.enableClick.
                    itemHolder.cvChatDetails.setEnabled(false);
                    Intent intent= new Intent(chatFragment.getActivity(), DiscussionBookingActivity.class);

                    intent.putExtra("booking_num", customerBooking.getBooking_num());
                    intent.putExtra("booking_id", customerBooking.getBooking_id());

                    SharedPreferences prefs = MainApplication.getContext().getSharedPreferences(
                            "CUSTOMER_SETTING", Context.MODE_PRIVATE);

                    // Missing settings fall back to id 0 and an empty token; the token is stored
                    // under access_code but sent as the access_token extra.
                    int customer_id   = prefs.getInt("customer_id", 0);
                    String access_token = prefs.getString("access_code", "");

                    intent.putExtra("customer_id", customer_id);
                    intent.putExtra("access_token", access_token);


                    // Status and customer name are sent as empty strings, and discussion_id
                    // carries the id of the last message.
                    intent.putExtra("booking_status", "");
                    intent.putExtra("customer_name", "");

                    intent.putExtra("discussion_id", customerBooking.getLast_msg_id());


                    intent.putExtra("isFromChat", true);

                    intent.putExtra("booking_address", customerBooking.getBooking_address());
                    // Started from the fragment with request code 1, so the result is delivered to
                    // ChatFragment's onActivityResult rather than to the activity's.
                    chatFragment.startActivityForResult(intent, 1);

                    CustomerUtils.enableClick(itemHolder.cvChatDetails);

                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder{

        TextView tvTime, tvBokNum, tvMessage, tvAddress;
        CardView cvChatDetails;

        private ItemViewHolder(View itemView) {
            super(itemView);
            tvTime = itemView.findViewById(R.id.tv_time);
            tvBokNum = itemView.findViewById(R.id.tv_Bok_num);
            tvMessage = itemView.findViewById(R.id.tv_message);
            tvAddress = itemView.findViewById(R.id.tv_address);
            cvChatDetails = itemView.findViewById(R.id.cv_chat_details);
        }
    }
}
