/*
 * Shows one image per string in mDataSet, each loaded into its row's ImageView by Picasso. On API
 * level 29 and above, the string goes straight to Picasso's string loader. Below that level it is
 * wrapped in a File and loaded as a local file path. Any failure while binding is printed and the
 * row is left as it was.
 */
package au.jallemex.app.adapter.newbooking;

import android.app.Activity;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class InstructionsImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> mDataSet;
    private Activity activity;


    public InstructionsImagesAdapter(List<String> mDataSet, Activity activity) {
        this.mDataSet = mDataSet;
        this.activity = activity;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_instructions, parent, false);
        return new DetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        try {
            DetailsViewHolder mHolder = (DetailsViewHolder) holder;
            // Position is the bind position passed in, which is valid even while a change is pending.
            int posit = position;
            // API level 29 is Android 10.
            if (Build.VERSION.SDK_INT >= 29) {
                Picasso.get().load(mDataSet.get(posit)).into(mHolder.iv_images);
            } else {
                File file = new File(mDataSet.get(posit));
                // On older releases the same string is read as a filesystem path.
                Picasso.get().load(file).into(mHolder.iv_images);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The list must be non-null, because its size is read directly.
        return mDataSet.size();
    }

    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_images;

        public DetailsViewHolder(View view) {
            super(view);
            this.iv_images = view.findViewById(R.id.iv_images);
        }
    }
}
