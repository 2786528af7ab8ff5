/*
 * Fills a list of photos for a fieldworker profile. The row count is the size of the given integer
 * list, and each row loads a remote image into its ImageView with Picasso. The user drawable is
 * shown until the download completes. Any exception while binding is printed and swallowed,
 * leaving the row as it was.
 */
package au.jallemex.customer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.app.MainApplication;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class PhotosFieldworkerProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private List<Integer> mDataSet;

    public PhotosFieldworkerProfileAdapter(List<Integer> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates through the static MainApplication.sLastActivity, which must hold a live
        // activity when rows are created.
        View view = LayoutInflater.from(MainApplication.sLastActivity).inflate(R.layout.item_photos_fieldworker_profile_adapter, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            DetailsViewHolder detailsHolder = (DetailsViewHolder)holder;
            detailsHolder.getAdapterPosition();
            String url = "https://i7.pngguru.com/preview/31/448/861/electrical-engineering-electrician-electricity-clip-art-field-work-cliparts.jpg";
            // Picasso.get() returns the shared instance. Calling into() on an ImageView cancels
            // any earlier request for that view, so a recycled row does not receive a late image
            // meant for another row.
            Picasso.get()
                    .load(url)
                    .placeholder(ContextCompat.getDrawable(MainApplication.sLastActivity, R.drawable.user))
                    .into(detailsHolder.iv_photo);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_photo;

        DetailsViewHolder(View mView) {
            super(mView);
            iv_photo = (ImageView)mView.findViewById(R.id.iv_photo);
        }
    }
}
