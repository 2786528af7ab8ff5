package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.BookingDiscussionImageResultObject;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.RoundedCornersTransformation;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class CustomerDiscussionPhotoAdapter extends BaseAdapter {

    private List<BookingDiscussionImageResultObject> mDataSet;

    public CustomerDiscussionPhotoAdapter(List<BookingDiscussionImageResultObject> mDataSet) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The inflater comes from MainApplication.sLastActivity rather than the parent's
            // context, so that activity must be set before the rows are drawn.
            LayoutInflater inflater = LayoutInflater.from(MainApplication.sLastActivity);
            convertView = inflater.inflate(R.layout.row_discussion_photo, parent, false);
            DetailsViewHolder viewHolder = new DetailsViewHolder(convertView);
            // Bound before setTag; on reuse the holder comes back from the tag, so a recycled
            // convertView must be one this adapter inflated.
            onBindViewHolder(viewHolder, position);
            convertView.setTag(viewHolder);

        } else {
            onBindViewHolder((DetailsViewHolder) convertView.getTag(), position);
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Not a RecyclerView callback; it is called only from getView. The thumbnail path must be
     * non-null, since startsWith is called on it directly.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;

        String photoPath = mDataSet.get(position).getThumbnail_path();
        if (photoPath.startsWith("file://")) {
            //This is coming from local, get the path from local: a URI with a scheme under the
            //file scheme loads as given, a bare path (the camera's photo) as the file URI
            if (photoPath.replace("file://", "").contains("://")) {
                detailsViewHolder.LocalNotificationPhoto.setVisibility(View.VISIBLE);
                detailsViewHolder.Notification_Photo.setVisibility(View.GONE);

                photoPath = photoPath.replace("file://", "");
                Picasso.get().load(photoPath).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                        .resize(100, 100)
                        .transform(new RoundedCornersTransformation(8, 0))
                        .into(detailsViewHolder.LocalNotificationPhoto);
            } else {
                detailsViewHolder.LocalNotificationPhoto.setVisibility(View.VISIBLE);
                detailsViewHolder.Notification_Photo.setVisibility(View.GONE);
                Picasso.get().load(photoPath).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                        .resize(100, 100)
                        .transform(new RoundedCornersTransformation(8, 0))
                        .into(detailsViewHolder.LocalNotificationPhoto);
            }
        } else {
            //This is coming from internet.
            String PhotoLink = Utils.getLink(RequestWrapper.PHOTO_PATH, photoPath);
            detailsViewHolder.LocalNotificationPhoto.setVisibility(View.GONE);
            detailsViewHolder.Notification_Photo.setVisibility(View.VISIBLE);
            // Photos sent by the customer are mirrored horizontally. The else resets the rotation
            // to 0 because a reused row may still carry the mirror from an earlier item.
            if (mDataSet.get(position).isCustomer()) {
                detailsViewHolder.Notification_Photo.setRotationY(180);
            } else {
                detailsViewHolder.Notification_Photo.setRotationY(0);
            }

            // Remote thumbnails are resized to 75x75, while local ones use 100x100; both get the
            // same RoundedCornersTransformation.
            Picasso.get().load(PhotoLink).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                    .resize(75, 75)
                    .transform(new RoundedCornersTransformation(8, 0))
                    .into(detailsViewHolder.Notification_Photo);
        }
    }

    /**
     * Extends RecyclerView.ViewHolder only to act as a tag object for the row; no RecyclerView
     * manages it here.
     */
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
