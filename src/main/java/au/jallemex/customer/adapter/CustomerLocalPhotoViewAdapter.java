/*
 * Shows a grid of photos from device paths, each resized to 250x250 with rounded corners. getView
 * creates a DetailsViewHolder when a row is first inflated and keeps it in the row tag.
 * onBindViewHolder then loads the path through Picasso with a placeholder and an error image.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.RoundedCornersTransformation;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class CustomerLocalPhotoViewAdapter extends BaseAdapter {

    /**
     * Entries are path strings; onBindViewHolder adds a file scheme to a path without one before
     * loading.
     */
    private List<String> mDataSet;

    public CustomerLocalPhotoViewAdapter(List<String> mDataSet) {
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
            // The inflater uses MainApplication.sLastActivity, so that activity must be set before
            // the rows are drawn.
            LayoutInflater inflater = LayoutInflater.from(MainApplication.sLastActivity);
            convertView = inflater.inflate(R.layout.row_notification_photo, parent, false);
            DetailsViewHolder viewHolder = new DetailsViewHolder(convertView);

            // Bound before setTag; on reuse the holder is taken back from the tag and rebound to
            // the new position.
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

    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
        String photoPath = mDataSet.get(position);
        if (photoPath.contains("://")) {
            Picasso.get().load(photoPath).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                    .resize(250, 250)
                    .transform(new RoundedCornersTransformation(15, 0))
                    .into(detailsViewHolder.Notification_Photo);
        }else {
            photoPath = "file://" + photoPath;
            Picasso.get().load(photoPath).placeholder(R.drawable.default_photo).error(R.drawable.default_photo)
                    .resize(250, 250)
                    .transform(new RoundedCornersTransformation(15, 0))
                    .into(detailsViewHolder.Notification_Photo);
        }
    }

    /**
     * A plain holder kept in the row tag; it extends RecyclerView.ViewHolder but no RecyclerView
     * manages it.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        private final ImageView Notification_Photo;

        private DetailsViewHolder(View itemView) {
            super(itemView);

            Notification_Photo = itemView.findViewById(R.id.Notification_Photo);
        }
    }
}
