/*
 * Backs a list view with one row per photo path and reuses each row's holder through the view tag.
 * getView inflates the row from MainApplication.sLastActivity on first use, stores a
 * DetailsViewHolder as its tag, and hands both new and recycled rows to onBindViewHolder. That
 * method shows exactly one of the row's two image views, the local one for paths under the file
 * scheme and the server one otherwise, and loads the photo into it with Picasso and rounded
 * corners.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.RoundedCornersTransformation;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of the thumbnails of one discussion message. A path starting with file:// is a photo still
 * on the device; any other path is a server path under PHOTO_PATH.
 */
public class DiscussionPhotoRecyclerViewAdapter extends BaseAdapter {

    private List<String> mDataSet;

    public DiscussionPhotoRecyclerViewAdapter(List<String> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public int getCount() {
        return mDataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_discussion_photo, parent, false);
            DetailsViewHolder viewHolder = new DetailsViewHolder(convertView);
            onBindViewHolder(viewHolder, position);
            convertView.setTag(viewHolder);
        } else {
            onBindViewHolder((DetailsViewHolder) convertView.getTag(), position);
        }
        return convertView;
    }

    /**
     * The holder must be a DetailsViewHolder, which getView always passes; any other type fails
     * the cast.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        String photoPath = mDataSet.get(position);
        // A null entry becomes an empty string and so goes to the server branch.
        if (photoPath == null) {
            photoPath = "";
        }
        if (photoPath.startsWith("file://")) {
            // Both visibilities are set on each bind, because a recycled row may come from the
            // other branch.
            detailsViewHolder.LocalNotificationPhoto.setVisibility(View.VISIBLE);
            detailsViewHolder.Notification_Photo.setVisibility(View.GONE);
            // A URI with a scheme under the file scheme loads as given, a bare path (the camera's
            // photo) as the file URI
            if (photoPath.replace("file://", "").contains("://")) {
                photoPath = photoPath.replace("file://", "");
            }
            // Local photos are resized to 100 by 100 pixels before the rounded-corner transform.
            Picasso.get().load(photoPath).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                    .resize(100, 100)
                    .transform(new RoundedCornersTransformation(8, 0))
                    .into(detailsViewHolder.LocalNotificationPhoto);
        } else {
            detailsViewHolder.LocalNotificationPhoto.setVisibility(View.GONE);
            detailsViewHolder.Notification_Photo.setVisibility(View.VISIBLE);
            // Server photos are requested through Utils.getLink with PHOTO_PATH and resized to 75
            // by 75 pixels.
            Picasso.get().load(Utils.getLink(RequestWrapper.PHOTO_PATH, photoPath)).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                    .resize(75, 75)
                    .transform(new RoundedCornersTransformation(8, 0))
                    .into(detailsViewHolder.Notification_Photo);
        }
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private final ImageView Notification_Photo;
        private final ImageView LocalNotificationPhoto;

        private DetailsViewHolder(View itemView) {
            super(itemView);
            Notification_Photo = itemView.findViewById(R.id.Notification_Photo);
            LocalNotificationPhoto = itemView.findViewById(R.id.Local_Notification_Photo);
        }
    }
}
