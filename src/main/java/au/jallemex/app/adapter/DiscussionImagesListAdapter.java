/*
 * Binds a list of avatar paths into round images in a RecyclerView row, one item per string.
 * onCreateViewHolder inflates the row and AvatarViewHolder keeps its image view. onBindViewHolder
 * sets the item's margins from its position and the separated flag, then either loads the path
 * through Picasso with a circle transform or shows the default avatar. The list is held by
 * reference, and getItemCount reads its size on each call.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.view.CircleTransform;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A horizontal strip of round participant avatars. In a discussion header the avatars overlap one
 * another; with separated set (the contractors of a booking) each avatar keeps its own space.
 */
public class DiscussionImagesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> avatars;
    private Context context;
    /**
     * Fixed in the constructor; the two-argument constructor passes false.
     */
    private boolean separated;

    public DiscussionImagesListAdapter(List<String> avatars, Context context) {
        this(avatars, context, false);
    }

    public DiscussionImagesListAdapter(List<String> avatars, Context context, boolean separated) {
        this.avatars = avatars;
        this.context = context;
        this.separated = separated;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_discussion_participant_avatar, parent, false);
        return new AvatarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AvatarViewHolder avatarViewHolder = (AvatarViewHolder) holder;
        // Every avatar after the first is pulled over the one before it, unless separated.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) avatarViewHolder.itemView.getLayoutParams();
        if (!separated && position > 0) {
            // With three avatars, the second and third each start Utils.dpToPx(10), truncated to
            // int, to the left of where the previous one ends.
            params.setMargins(-(int) Utils.dpToPx(10), 0, 0, 0);
        } else {
            // Margins are set on every bind, because a recycled row may still carry the negative
            // left margin from an earlier position; separated items get Utils.dpToPx(4) on the
            // right and the rest get none.
            params.setMargins(0, 0, (int) Utils.dpToPx(separated ? 4 : 0), 0);
        }
        avatarViewHolder.itemView.setLayoutParams(params);

        String avatar = avatars.get(position);
        // Null, empty and whitespace-only paths skip loading and fall to the default icon.
        if (avatar != null && !avatar.trim().equalsIgnoreCase("")) {
            Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, avatar))
                    .placeholder(R.drawable.ic_user_avatar)
                    .error(R.drawable.ic_user_avatar)
                    .transform(new CircleTransform())
                    .into(avatarViewHolder.ivAvatar);
        } else {
            // Cancelling first stops a load still running from an earlier bind of this recycled
            // view from replacing the default icon when it finishes.
            Picasso.get().cancelRequest(avatarViewHolder.ivAvatar);
            avatarViewHolder.ivAvatar.setImageResource(R.drawable.ic_user_avatar);
        }
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    private class AvatarViewHolder extends RecyclerView.ViewHolder {
        ImageView ivAvatar;

        private AvatarViewHolder(View view) {
            super(view);
            ivAvatar = view.findViewById(R.id.iv_avatar);
        }
    }
}
