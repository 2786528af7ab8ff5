/*
 * A RecyclerView adapter that lists discussion messages, one row each, with an alternating
 * background, the author's name, the message text on a single line after decoding, a relative time
 * and a round avatar. The avatar is the logged-in user's current avatar when they wrote the
 * message, otherwise the avatar stored on the message, and otherwise the bundled placeholder. Any
 * exception while binding a row is reported to Crashlytics, and the row keeps whatever was set
 * before the failure. Rows are inflated from MainApplication.sLastActivity rather than from the
 * parent's context.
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
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageDiscussionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list, which is kept by reference.
     */
    private List<BookingDiscussionResultObject> mDataSet = new ArrayList<>();

    public ImageDiscussionRecyclerViewAdapter(List<BookingDiscussionResultObject> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflation uses the last stored activity as its context, so this requires that activity
        // to be set.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_discussion_image, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final DetailsViewHolder view = (DetailsViewHolder) holder;
        final BookingDiscussionResultObject discussion = mDataSet.get(position);
        try {
            // Row 0 is gray, row 1 white, row 2 gray, and so on.
            if (position % 2 == 0) {
                view.view.setBackgroundResource(R.color.color_gray_1);
            } else {
                view.view.setBackgroundResource(R.color.color_white);
            }
            view.llUserId.setVisibility(View.VISIBLE);
            String UserName = discussion.getUsername();
            // replaceAll treats the separator as a regex: "a\nb" becomes "a b". A null message
            // throws here and is caught below.
            String Message = discussion.getUser_message().replaceAll(System.getProperty("line.separator"), " ");
            view.discussion_user.setText(UserName);
            view.discussion.setText(Utils.decodeRequestObjects(Message));
            view.tvDiscussionDate.setText(Utils.getUpdateTime(discussion.getCreated().getTime()));
            // For the viewer's own messages the avatar comes from the login user, not the message,
            // so it reflects the current profile picture.
            if (MainApplication.getLoginUser() != null && discussion.getUser_id() == MainApplication.getLoginUser().getUser_id()
            ) {
                Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, MainApplication.getLoginUser().getAvatar()))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(view.ivAvatar);
            } else {
                // A null or empty avatar falls through to the bundled placeholder, run through the
                // same circle transform.
                if ((discussion.getAvatar() != null && !discussion.getAvatar().equalsIgnoreCase(""))) {
                    Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, discussion.getAvatar()))
                            .placeholder(R.drawable.ic_user_avatar)
                            .error(R.drawable.ic_user_avatar).transform(new CircleTransform()).into(view.ivAvatar);
                } else {
                    Picasso.get().load(R.drawable.ic_user_avatar)
                            .placeholder(R.drawable.ic_user_avatar)
                            .error(R.drawable.ic_user_avatar)
                            .transform(new CircleTransform()).into(view.ivAvatar);
                }
            }
            //To hide keyboard while you scroll
            view.llRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so scrolling and clicks still
                    // reach the row.
                    Utils.hideMyKeyboard(v);
                    return false;
                }
            });
        } catch (Exception e) {
            // A failed row is reported but does not crash the list.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, which the cast to DetailsViewHolder in onBindViewHolder
        // relies on.
        return 1;
    }

    /**
     * Holds the row's views, looked up once when the holder is created, so binding does not search
     * the layout again.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private final TextView discussion_user;
        private final TextView discussion;
        private final TextView tvDiscussionDate;
        private final ViewGroup llUserId;
        private final ViewGroup llRoot;
        private final ImageView ivAvatar;
        private final View view;

        /**
         * Constructor
         */
        private DetailsViewHolder(View view) {
            super(view);
            llUserId = view.findViewById(R.id.ll_user_id);
            llRoot = view.findViewById(R.id.ll_root);
            discussion = (TextView) view.findViewById(R.id.discussion);
            discussion_user = (TextView) view.findViewById(R.id.discussion_user);
            tvDiscussionDate = (TextView) view.findViewById(R.id.txt_discussionDate);
            ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
            this.view = view;
        }
    }
}
