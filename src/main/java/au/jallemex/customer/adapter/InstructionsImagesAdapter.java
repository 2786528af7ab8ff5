/*
 * Shows a list of image locations as RecyclerView rows, loading each one into the row's ImageView
 * with Picasso. onCreateViewHolder inflates the instructions item layout and keeps its ImageView
 * in a holder. onBindViewHolder then loads the string at the bound position into that view. The
 * list is kept by reference, so binding and counting read the caller's current contents.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.File;
import java.util.List;

public class InstructionsImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each entry is either a URI string or a file path, depending on the platform level checked in
     * onBindViewHolder.
     */
    private List<String> mDataSet;
    private Activity activity;

    public InstructionsImagesAdapter(List<String> mDataSet, Activity activity) {
        this.mDataSet = mDataSet;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_instructions, viewGroup, false);
        DetailsViewHolder holder = new DetailsViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            if (holder instanceof DetailsViewHolder) {
                DetailsViewHolder detailHolder = (DetailsViewHolder) holder;
                // Uses the bound position argument, which is valid even while a change is pending.
                final int pos = position;

                // On Android 10 (Q) and later, the string goes to Picasso as it is, as a URI or
                // path string. On older versions it is wrapped in a File first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Picasso.get().load(mDataSet.get(pos)).into(detailHolder.iv_images);
                } else {
                    File file = new File(mDataSet.get(pos));
                    Picasso.get().load(file).into(detailHolder.iv_images);
                }
            }
        } catch (Exception e) {
            // Any load or index error is only printed. The recycled row is not cleared, so it may
            // still show the image it held before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {

        ImageView iv_images;

        public DetailsViewHolder(View itemView) {
            super(itemView);
            iv_images = itemView.findViewById(R.id.iv_images);
        }
    }
}
