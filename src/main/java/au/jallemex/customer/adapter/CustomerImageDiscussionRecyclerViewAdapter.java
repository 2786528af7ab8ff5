/*
 * Renders booking discussion messages, each row showing the author's name, the message text, a
 * formatted time and a circular avatar. onCreateViewHolder inflates the single row type through
 * MainApplication.sLastActivity. onBindViewHolder fills the row from the
 * BookingDiscussionResultObject at that position. It picks the avatar source by comparing the
 * message's user id with the logged-in user. Any exception while binding is recorded to
 * Crashlytics, and the row keeps only the fields set before the failure.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class CustomerImageDiscussionRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BookingDiscussionResultObject> mDataSet;

    public CustomerImageDiscussionRecyclerViewAdapter(List<BookingDiscussionResultObject> mDataSet) {
        this.mDataSet = mDataSet;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from MainApplication.sLastActivity, so that activity must be set
        // before the list creates rows.
        LayoutInflater inflater = LayoutInflater.from(MainApplication.sLastActivity);
        View v = inflater.inflate(R.layout.row_discussion_image, parent, false);
        DetailsViewHolder viewHolder = new DetailsViewHolder(v);
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        BookingDiscussionResultObject bookingDiscussionObject = mDataSet.get(position);
        try {

            // Rows alternate by position: 0, 2 and 4 get color_gray_1, while 1, 3 and 5 get
            // color_white. Both branches set a colour, so a reused row takes the stripe of its new
            // position.
            if (position % 2 == 0) {
                detailsViewHolder.view.setBackgroundResource(R.color.color_gray_1);
            } else {
                detailsViewHolder.view.setBackgroundResource(R.color.color_white);
            }

            detailsViewHolder.llUserId.setVisibility(View.VISIBLE);
            String username = bookingDiscussionObject.getUsername();
            // Line separators become spaces before decoding, so a multi-line message shows on one
            // line; for example, "Hi\nthere" displays as "Hi there". A null message throws here,
            // and the catch leaves the rest of the row unbound.
            String userMessage = bookingDiscussionObject.getUser_message().replaceAll(System.getProperty("line.separator"), " ");

            detailsViewHolder.discussion_user.setText(username);
            detailsViewHolder.discussion.setText(CustomerUtils.decodeRequestObjects(userMessage));

            // getCreated must be non-null; its millisecond time is formatted by
            // Utils.getUpdateTime.
            detailsViewHolder.tvDiscussionDate.setText(Utils.getUpdateTime(bookingDiscussionObject.getCreated().getTime()));

            // Avatar
            if (MainApplication.getLoginUser() != null && bookingDiscussionObject.getUser_id() == MainApplication.getLoginUser().getUser_id()) {
                Picasso.get()
                        .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, MainApplication.getLoginUser().getAvatar()))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new CircleTransform())
                        .into(detailsViewHolder.ivAvatar);
            } else {
                // Other authors fall back to the default drawable when their avatar is null or
                // empty. Loading that drawable through Picasso also replaces any earlier request
                // aimed at the reused ImageView.
                if (bookingDiscussionObject.getAvatar() != null && !bookingDiscussionObject.getAvatar().equalsIgnoreCase("")) {
                    Picasso.get()
                            .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, bookingDiscussionObject.getAvatar()))
                            .placeholder(R.drawable.ic_user_avatar)
                            .error(R.drawable.ic_user_avatar)
                            .transform(new CircleTransform())
                            .into(detailsViewHolder.ivAvatar);
                } else {
                    Picasso.get()
                            .load(R.drawable.ic_user_avatar)
                            .placeholder(R.drawable.ic_user_avatar)
                            .error(R.drawable.ic_user_avatar)
                            .transform(new CircleTransform())
                            .into(detailsViewHolder.ivAvatar);
                }
            }

            // Hides the keyboard on any touch and returns false, so the touch still reaches
            // scrolling and other handlers.
            detailsViewHolder.llRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Utils.hideMyKeyboard(v);
                    return false;
                }
            });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Caches the row's views once at creation; view is the row root, used for the striped
     * background.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final TextView discussion;
        private final TextView discussion_user;
        private final TextView tvDiscussionDate;
        private final ImageView ivAvatar;
        private final View view;
        private final ViewGroup llRoot;
        private final ViewGroup llUserId;

        private DetailsViewHolder(View itemView) {
            super(itemView);

            llUserId = itemView.findViewById(R.id.ll_user_id);
            llRoot = itemView.findViewById(R.id.ll_root);
            discussion = itemView.findViewById(R.id.discussion);
            discussion_user = itemView.findViewById(R.id.discussion_user);
            tvDiscussionDate = itemView.findViewById(R.id.txt_discussionDate);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            view = itemView;
        }
    }
}
