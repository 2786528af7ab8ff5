/*
 * Adapter that shows the replies of one discussion thread, inflating every row from one of two
 * layouts chosen by the isCustomerMessage flag. Each bound row shows the author (the "you" string
 * when the reply's user id equals customerID), the decoded message, a relative time and a circular
 * avatar loaded through Picasso. Tapping reply opens DialogReplyDiscussion with the ids held by
 * the adapter, and a long press opens DiscussionDialog with the reply's text. Views are inflated
 * and dialogs shown through MainApplication.sLastActivity, so that static must hold a live
 * activity with a support fragment manager while this list is on screen.
 */
package au.jallemex.customer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.dialog.DialogReplyDiscussion;
import au.jallemex.customer.dialog.DiscussionDialog;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

/**
 * RecyclerView adapter for the reply rows, despite the name; every row shares the constructor's
 * ids and flag, and only the text, author, time and avatar come from each list entry.
 */
public class ReplyDiscussionViewHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ReplyDiscussionResponse> replyDiscussionList;
    /**
     * Passed unchanged, with parent_id and item_position, to every reply dialog this adapter
     * opens, whichever row was tapped.
     */
    private int id;
    /**
     * Compared with each reply's user id to decide whether the author is shown as "you", and
     * passed to the reply dialog.
     */
    private int customerID;
    private int item_position;
    private String parent_id;
    private Context context;
    private String access_Token;
    /**
     * Picks the row layout for the whole list and is forwarded to the reply dialog and the
     * long-press check.
     */
    private boolean isCustomerMessage;

    /**
     * Package-private, so only code in this package creates the adapter; it keeps the list
     * reference it is given, and getItemCount reads that list.
     */
    ReplyDiscussionViewHolder(List<ReplyDiscussionResponse> replyDiscussionList, Context context, String access_Token, int customerId, int id, int item_position, String parent_id, boolean isCustomerMessage) {
        this.replyDiscussionList = replyDiscussionList;
        this.id = id;
        this.customerID = customerId;
        this.item_position = item_position;
        this.parent_id = parent_id;
        this.context = context;
        this.access_Token = access_Token;
        this.isCustomerMessage = isCustomerMessage;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // viewType is ignored: every row uses the same layout, selected only by isCustomerMessage.
        View v = null;
        if (isCustomerMessage) {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_relay_list_item_right_discussion, parent, false);
        } else {
            v = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.customer_relay_list_item_discussion, parent, false);
        }
        return new DetailsViewHolder(v);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder vh, final int position) {
        DetailsViewHolder holder = (DetailsViewHolder) vh;
        // Runs before the try, so llVisibility must exist in both layouts; a missing view would
        // throw here, outside the catch.
        holder.llVisibility.setVisibility(View.GONE);
        try {
            final ReplyDiscussionResponse replyDiscussionResponse = replyDiscussionList.get(position);
            long time = 0;
            // A null created date throws here. The outer catch then logs it and clears the row.
            time = replyDiscussionResponse.getCreated().getTime();

            // Both ids are ints, so == compares values; for example, user id 42 with customerID 42
            // shows the "you" string.
            if (replyDiscussionResponse.getUser_id() == customerID) {
                holder.txtOtherUserUsername.setText(R.string.you);
            } else {
                holder.txtOtherUserUsername.setText(replyDiscussionResponse.getUsername());
            }

            holder.txtOtherUserComment.setText(CustomerUtils.decodeRequestObjects(replyDiscussionResponse.getUser_message()));
            holder.txtOtherUserDate.setText(CustomerUtils.getTimeMessages(time));

            // The listener is replaced on each bind, so a recycled row opens the dialog for its
            // current binding; its arguments come from the adapter fields, not from the reply.
            holder.btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A failure while building or showing the dialog is logged to Crashlytics
                        // instead of crashing the tap.
                        DialogReplyDiscussion.getInstanceOFDialogReplyDiscussion(access_Token, customerID, id, parent_id, item_position, isCustomerMessage).show(MainApplication.sLastActivity.getSupportFragmentManager(), "reply_discussion");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                }
            });

            // The avatar path is joined with RequestWrapper.PROTOCOL_PATH; the default avatar
            // shows while loading and on error, and CircleTransform crops the image round.
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, replyDiscussionResponse.getAvatar()))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .transform(new CircleTransform())
                    .into(holder.otherUserAvatar);

            // Whitespace-only text hides the bubble; for example, "  " trims to "", which matches
            // "".
            if (CustomerUtils.decodeRequestObjects(replyDiscussionResponse.getUser_message()).trim().equalsIgnoreCase("")) {
                holder.llOtherUser.setVisibility(View.GONE);
            } else {
                holder.llOtherUser.setVisibility(View.VISIBLE);
            }
            //open discussionDialog
            holder.llOtherUser.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Builds a minimal result object that carries only the message text, which is
                    // all DiscussionDialog receives here.
                    final BookingDiscussionResultObject item = new BookingDiscussionResultObject();
                    item.setUser_message(replyDiscussionResponse.getUser_message());
                    try {
                        // The three flags are true, false, true only when the decoded text is
                        // blank in the customer layout; otherwise all three are false.
                        if (CustomerUtils.decodeRequestObjects(item.getUser_message()).trim().equalsIgnoreCase("") && isCustomerMessage) {
                            DiscussionDialog.getInstance(item, true, false, true).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        } else {
                            DiscussionDialog.getInstance(item, false, false, false).show(MainApplication.sLastActivity.getSupportFragmentManager(), "discussion");
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // Returning false reports the long click as not consumed.
                    return false;
                }
            });
            // Sets a touch listener that never consumes events, so taps and long presses still
            // reach the row's normal handling.
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        } catch (Exception e) {
            // Bind failed: clear the text and the long-press handler so a recycled row shows none
            // of its earlier content.
            holder.txtOtherUserUsername.setText("");
            holder.txtOtherUserComment.setText("");
            holder.txtOtherUserDate.setText("");
            holder.llOtherUser.setOnLongClickListener(null);
            // Cancels any pending load so an image from an earlier bind cannot land in this avatar
            // after the reset below.
            Picasso.get().cancelRequest(holder.otherUserAvatar);
            holder.otherUserAvatar.setImageResource(R.drawable.ic_user_avatar);
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        return replyDiscussionList.size();
    }

    @Override
    public int getItemCount() {
        return replyDiscussionList.size();
    }

    /**
     * Looks views up once per inflated row; both layouts must provide these ids, because the bind
     * uses them.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        TextView txtOtherUserDate, txtOtherUserComment, txtOtherUserUsername;
        TextView btnReply;
        ImageView otherUserAvatar;
        ViewGroup llCurrentUserBubble, llVisibility;
        RelativeLayout llOtherUser;
        LinearLayout llcurrentUserContainer, llReplyContainer;

        private DetailsViewHolder(View view) {
            super(view);
            llOtherUser = view.findViewById(R.id.ll_current_user);
            llVisibility = view.findViewById(R.id.llVisibility);
            txtOtherUserDate = view.findViewById(R.id.tv_current_user_date);
            txtOtherUserComment = view.findViewById(R.id.txt_current_user_comment);
            otherUserAvatar = view.findViewById(R.id.imv_current_user_avatar);
            txtOtherUserUsername = view.findViewById(R.id.txt_current_user_username);
            btnReply = view.findViewById(R.id.btn_current_user_reply);
            llcurrentUserContainer = view.findViewById(R.id.llcurrentUserContainer);
            llCurrentUserBubble = view.findViewById(R.id.ll_current_user_bubble);
            llReplyContainer = view.findViewById(R.id.ll_reply_container);
        }
    }
}
