/*
 * Shows photo thumbnails for a list of strings, each either a URI or a file path, loading each one
 * through Picasso scaled to 120 by 120 pixels. Rows are inflated with the given activity, which
 * also gives ExifTransformation the context it needs to read a URI. Any exception thrown while
 * binding a row is printed, and that row keeps whatever image it already showed.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.ExifTransformation;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.File;
import java.util.List;

public class UpdateBookingQuestionsPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows and passed to ExifTransformation, so it must be alive while thumbnails
     * load.
     */
    private Activity activity;
    private List<String> mDataSet;

    public UpdateBookingQuestionsPhotoAdapter(List<String> list, Activity activity) {
        this.mDataSet = list;
        this.activity = activity;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        View view;

        view = LayoutInflater.from(activity).inflate(R.layout.question_photo, parent, false);
        viewHolder = new DetailsViewHolder(view);


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {

            if (holder instanceof DetailsViewHolder) {
                DetailsViewHolder detailsViewHolder = (DetailsViewHolder) holder;
                // The holder's adapter position is used instead of the position argument. When the
                // holder has no position this is -1, and the get call then throws, which the catch
                // below prints.
                int adapterPosition = holder.getAdapterPosition();

                // Entries with a scheme (a picked photo) are read as content URIs, with
                // ExifTransformation applied for orientation; file paths (the camera's photo) are
                // loaded as files.
                if (mDataSet.get(adapterPosition).contains("://")) {
                    Picasso.get().load(mDataSet.get(adapterPosition))
                            .transform(new ExifTransformation(activity, Uri.parse(mDataSet.get(adapterPosition))))
                            .resize(120, 120)
                            .into(detailsViewHolder.iv_images);
                } else {
                    // Strings without "://" are treated as local file paths.
                    File file = new File(mDataSet.get(adapterPosition));
                    Picasso.get().load(file)
                            .resize(120, 120)
                            .into(detailsViewHolder.iv_images);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // One thumbnail is shown per string, so an empty list shows no rows.
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_images;

        public DetailsViewHolder(View itemView) {
            super(itemView);
            iv_images = (ImageView) itemView.findViewById(R.id.iv_images);
        }
    }
}
