/*
 * Lists the replies to a discussion from ReplyDiscussionResponse items, using the shared
 * discussion row layout. Each row carries the author name, the decoded message, a relative time
 * and a circular avatar. Every row's reply button opens DialogReplyDiscussion with the id,
 * parent_id, item position and type given to the constructor, so a reply always targets that fixed
 * context rather than the tapped reply. If binding a row fails, the error goes to Crashlytics and
 * the row's text, pending avatar load and image are reset, so a recycled row shows nothing left
 * over from earlier data.
 */
package au.jallemex.app.adapter;

import android.content.Context;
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
import au.jallemex.app.api.respone.ReplyDiscussionResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogReplyDiscussion;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReplyDiscussionViewHolder extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ReplyDiscussionResponse> replyDiscussionList;
    private Context context;
    /**
     * Forwarded unchanged to DialogReplyDiscussion from every row, together with parent_id,
     * item_position and type.
     */
    private int id;
    private String parent_id;
    private int item_position;
    private String type;
    public ReplyDiscussionViewHolder(List<ReplyDiscussionResponse> replyDiscussionList, Context context, int id, int item_position,String parent_id,String type) {
        this.replyDiscussionList = replyDiscussionList;
        this.id = id;
        this.item_position=item_position;
        this.parent_id=parent_id;
        this.context=context;
        this.type=type;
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
        // Hidden before the try block, so it stays hidden even when binding fails.
        tempHolder.llVisibility.setVisibility(View.GONE);
        try {
            // A missing login user or created date throws here. The error is recorded, and the
            // row is cleared.
            ReplyDiscussionResponse replyDiscussionResponse=replyDiscussionList.get(position);

            long time = replyDiscussionResponse.getCreated().getTime();
            // Replies from the login user are labelled with R.string.you; all others show the
            // response's username.
            if(replyDiscussionResponse.getUser_id()== MainApplication.getLoginUser().getUser_id()){
                tempHolder.txtOtherUserUsername.setText(R.string.you);
            }else {
                tempHolder.txtOtherUserUsername.setText(replyDiscussionResponse.getUsername());
            }
            tempHolder.txtOtherUserComment.setText(Utils.decodeRequestObjects(replyDiscussionResponse.getUser_message()));
            tempHolder.txtOtherUserDate.setText(Utils.getTimeMessages(time));

            tempHolder.btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Exceptions from creating or showing the dialog are printed and recorded,
                        // so a tap never lets them escape.
                        DialogReplyDiscussion.getInstanceOFDialogReplyDiscussion(id,parent_id,item_position,type).show(MainApplication.sLastActivity.getSupportFragmentManager(), "reply_discussion");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // The avatar URL is built from RequestWrapper.PROTOCOL_PATH and the avatar path. The
            // default avatar covers loading and errors, and CircleTransform crops the result to a
            // circle.
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, replyDiscussionResponse.getAvatar())).
                    placeholder(R.drawable.ic_user_avatar).
                    error(R.drawable.ic_user_avatar).
                    transform(new CircleTransform()).
                    into(tempHolder.otherUserAvatar);

            String current_message=Utils.decodeRequestObjects(replyDiscussionResponse.getUser_message()).trim();
            // A message that is empty after decoding and trimming hides the whole message block.
            if (current_message.equalsIgnoreCase("")){
                tempHolder.llOtherUser.setVisibility(View.GONE);
            }else {
                tempHolder.llOtherUser.setVisibility(View.VISIBLE);
            }

            // Returning false leaves each touch unconsumed, so taps and scrolling still reach the
            // row and the list.
            tempHolder.itemView.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

        }catch (Exception e){
            // Clears every text field this method sets, so a holder recycled from another reply
            // does not keep that reply's name, message or date.
            tempHolder.txtOtherUserUsername.setText("");
            tempHolder.txtOtherUserComment.setText("");
            tempHolder.txtOtherUserDate.setText("");
            // Cancels any pending Picasso load for this view first, so a late load cannot replace
            // the default avatar set on the next line.
            Picasso.get().cancelRequest(tempHolder.otherUserAvatar);
            tempHolder.otherUserAvatar.setImageResource(R.drawable.ic_user_avatar);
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

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ViewGroup llOtherUser;
        ViewGroup llVisibility;
        TextView txtOtherUserDate;
        TextView txtOtherUserComment;
        ImageView otherUserAvatar;
        TextView txtOtherUserUsername;
        TextView btnReply;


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
