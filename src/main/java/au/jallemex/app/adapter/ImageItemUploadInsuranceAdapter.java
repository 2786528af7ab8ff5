package au.jallemex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.entities.RoundedCornersTransformation;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Grid of photos picked on the device and waiting to be sent. getItem gives back the file path,
 * which is how the screens read the chosen photos out of the grid.
 */
public class ImageItemUploadInsuranceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> imagePaths;

    public ImageItemUploadInsuranceAdapter(Context context, ArrayList<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_notification_photo, parent, false);
            DetailsViewHolder holder = new DetailsViewHolder(convertView);
            convertView.setTag(holder);
        }
        DetailsViewHolder holder = (DetailsViewHolder) convertView.getTag();
        String photo = imagePaths.get(position);
        // A bare path (the camera's photo) needs the file scheme; content and file URIs load as
        // they are.
        String link = photo;
        if (!photo.contains("://")) {
            link = "file://" + photo;
        }
        Picasso.get().load(link)
                .placeholder(R.drawable.default_photo)
                .error(R.drawable.default_photo)
                .resize(250, 250)
                .transform(new RoundedCornersTransformation(15, 0))
                .into(holder.Notification_Photo);
        return convertView;
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView Notification_Photo;

        private DetailsViewHolder(View view) {
            super(view);
            Notification_Photo = view.findViewById(R.id.Notification_Photo);
        }
    }
}
