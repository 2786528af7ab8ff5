/*
 * Shows the replies of a contractor discussion in the shared discussion row layout. Each row
 * carries the author name, the decoded message, a relative time and a circular avatar. Every row's
 * reply button opens DialogReplyContractorDiscussion with the discussion id and item position
 * given to the constructor, not with data from the tapped reply. Each row is bound inside one try
 * block, so a failure while filling it is recorded to Crashlytics and printed rather than thrown.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.dialog.DialogReplyContractorDiscussion;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReplyContractorDiscussionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ContractorDiscussion> replyDiscussionList;
    /**
     * The discussion id that every row's reply button hands to the reply dialog.
     */
    private String id;
    /**
     * Passed unchanged to the reply dialog, together with id.
     */
    private int item_position;


    public ReplyContractorDiscussionAdapter(List<ContractorDiscussion> replyDiscussionList, String id, int item_position) {
        this.replyDiscussionList = replyDiscussionList;
        this.id = id;
        this.item_position = item_position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(MainApplication.sLastActivity).
                inflate(R.layout.list_item_contractor_discussion_new, parent, false);

        return new DetailsViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final DetailsViewHolder tempHolder = (DetailsViewHolder) holder;
        // This block of the shared layout is hidden for every reply row, before the try block
        // runs.
        tempHolder.llVisibility.setVisibility(View.GONE);
        try {
            ContractorDiscussion contractorDiscussion = replyDiscussionList.get(position);
            long time=contractorDiscussion.getCreated().getTime();
            // Compares the author with the login user's id. A reply from the current user is
            // labelled with the R.string.you text instead of an author name.
            if(contractorDiscussion.getUser_id()== MainApplication.getLoginUser().getUser_id()){
                tempHolder.txtOtherUserUsername.setText(R.string.you);
            }else {
                tempHolder.txtOtherUserUsername.setText(contractorDiscussion.getUserNameChild());
            }
            // The message is decoded with Utils.decodeRequestObjects for display, and decoded
            // again below for the emptiness check.
            tempHolder.txtOtherUserComment.setText(Utils.decodeRequestObjects(contractorDiscussion.getUser_message()));
            tempHolder.txtOtherUserDate.setText(Utils.getTimeMessages(time));

            tempHolder.btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Exceptions from creating or showing the dialog are printed and recorded
                        // to Crashlytics, so a tap never lets them escape.
                        DialogReplyContractorDiscussion.getInstanceOFDialogReplyDiscussion(id, item_position).show(MainApplication.sLastActivity.getSupportFragmentManager(), "reply_discussion");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // The avatar URL is built from RequestWrapper.PROTOCOL_PATH and the stored avatar
            // path. The default avatar shows while loading and on error, and CircleTransform crops
            // the result to a circle.
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, contractorDiscussion.getAvatar())).
                    placeholder(R.drawable.ic_user_avatar).
                    error(R.drawable.ic_user_avatar).
                    transform(new CircleTransform()).
                    into(tempHolder.otherUserAvatar);

            String current_message=Utils.decodeRequestObjects(contractorDiscussion.getUser_message()).trim();
            // A message that is empty after decoding and trimming hides the whole message block.
            if (current_message.equalsIgnoreCase("")){
                tempHolder.llOtherUser.setVisibility(View.GONE);
            }else {
                tempHolder.llOtherUser.setVisibility(View.VISIBLE);
            }


            // Returning false leaves each touch unconsumed, so taps and list scrolling still reach
            // the row and the list.
            tempHolder.itemView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return replyDiscussionList.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup llOtherUser;
        TextView txtOtherUserDate;
        TextView txtOtherUserComment;
        ImageView otherUserAvatar;
        TextView txtOtherUserUsername;
        TextView btnReply;
        ViewGroup llVisibility;


        private DetailsViewHolder(View itemView) {
            super(itemView);
            llOtherUser = itemView.findViewById(R.id.ll_current_user);
            llVisibility=itemView.findViewById(R.id.llVisibility);
            txtOtherUserDate = itemView.findViewById(R.id.tv_current_user_date);
            txtOtherUserComment = itemView.findViewById(R.id.txt_current_user_comment);
            otherUserAvatar = itemView.findViewById(R.id.imv_current_user_avatar);
            txtOtherUserUsername = itemView.findViewById(R.id.txt_current_user_username);
            btnReply = itemView.findViewById(R.id.btn_current_user_reply);
        }
    }
}
