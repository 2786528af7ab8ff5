/*
 * Shows rounded thumbnails in a list-style view from photo strings that are either full URIs or
 * bare local file paths. getView inflates the row layout only when no recycled view is given and
 * keeps a holder in the view's tag. It then passes the holder to onBindViewHolder, which loads the
 * picture into the holder's ImageView with Picasso. The constructor's list is kept by reference,
 * so count and binding always read its current contents.
 */
package au.jallemex.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.entities.RoundedCornersTransformation;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class LocalPhotoViewAdapter extends BaseAdapter {

    /**
     * The empty list is replaced by the constructor argument, so passing null there makes getCount
     * throw.
     */
    private List<String> mDataSet = new ArrayList<>();

    public LocalPhotoViewAdapter( List<String> mDataSet) {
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
        // Ids follow position, not content, so they change if the list is reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Holder lookups run once per inflated view; a recycled view supplies its holder from the
        // tag, and both paths rebind for the new position.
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

        // The cast throws ClassCastException for any holder type other than this adapter's own.
        DetailsViewHolder detailsViewHolder = ((DetailsViewHolder)viewHolder);

        String photo = mDataSet.get(position);
        String link;
        if(photo.contains("://")){
            link = photo;
            // Both branches show default_photo while loading and on failure, resize to 250x250 and
            // apply the same corner transformation.
            Picasso.get().load(link)
                    .placeholder(R.drawable.default_photo)
                    .error(R.drawable.default_photo)
                    .resize(250, 250)
                    .transform(new RoundedCornersTransformation(15,0))
                    .into(detailsViewHolder.Notification_Photo);
        }else {
            link = "file://"+photo;
            Picasso.get().load(link)
                    .placeholder(R.drawable.default_photo)
                    .error(R.drawable.default_photo)
                    .resize(250, 250)
                    .transform(new RoundedCornersTransformation(15,0))
                    .into(detailsViewHolder.Notification_Photo);
        }
    }

    /**
     * Extending RecyclerView.ViewHolder lets it pass through onBindViewHolder's parameter, where
     * it is cast back.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView Notification_Photo;
        private DetailsViewHolder(View view) {
            super(view);
            Notification_Photo = (ImageView) view.findViewById(R.id.Notification_Photo);
        }
    }
}
