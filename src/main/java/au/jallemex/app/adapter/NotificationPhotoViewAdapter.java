/*
 * Shows small thumbnails in a list-style view for photo names that are turned into server links.
 * getView inflates row_notification_photo only when no recycled view is given, stores a holder in
 * the view's tag, and always rebinds through onBindViewHolder. Binding builds the link with
 * Utils.getLink and RequestWrapper.PHOTO_PATH, then loads it with Picasso at 50x50 with no corner
 * transformation. The list passed in is kept by reference and read on every count and bind.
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NotificationPhotoViewAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor argument; a null argument makes getCount and binding throw.
     */
    private List<String> mDataSet = new ArrayList<>();

    public NotificationPhotoViewAdapter( List<String> mDataSet) {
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
        // The position doubles as the item id, so ids are not tied to a particular photo.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // New views get a holder stored in their tag; recycled views reuse it, so findViewById
        // runs once per inflated row.
        if (convertView == null) {
            convertView = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.row_notification_photo, parent, false);
            DetailsViewHolder holder = new DetailsViewHolder(convertView);
            onBindViewHolder(holder, position);
            convertView.setTag(holder);
        } else {
            DetailsViewHolder holder = (DetailsViewHolder) convertView.getTag();
            onBindViewHolder(holder, position);
        }
        return convertView;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Any holder other than this adapter's own type fails this cast with ClassCastException.
        DetailsViewHolder detailsViewHolder = ((DetailsViewHolder)viewHolder);

        String photo = mDataSet.get(position);
        // Each stored string is only a photo name; the full address comes from combining it with
        // the shared photo path.
        String link = Utils.getLink(RequestWrapper.PHOTO_PATH, photo);

        // default_photo shows while loading and replaces the image if the load fails.
        Picasso.get().load(link)
                .placeholder(R.drawable.default_photo)
                .error(R.drawable.default_photo)
                .resize(50, 50)
                .into(detailsViewHolder.Notification_Photo);

    }

    /**
     * Caches the row's single ImageView; it extends RecyclerView.ViewHolder so it fits
     * onBindViewHolder's parameter type.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView Notification_Photo;

        private DetailsViewHolder(View view) {
            super(view);
            Notification_Photo = (ImageView) view.findViewById(R.id.Notification_Photo);
        }
    }
}
