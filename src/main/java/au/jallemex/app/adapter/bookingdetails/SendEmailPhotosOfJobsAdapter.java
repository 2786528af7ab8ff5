/*
 * Shows job photos as a grid of thumbnails the user can tick, then reports the chosen photos'
 * image ids. Ticks are kept in a SparseBooleanArray keyed by adapter position and updated by the
 * checkbox listener, and an overlay view mirrors each tick. getCheckedItems maps ticked positions
 * back to images, so the list must keep its order between ticking and reading.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.db.table.Image;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SendEmailPhotosOfJobsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Image> images;

    private Activity context;

    /**
     * Position to ticked; positions never put read as false, so every photo starts unticked.
     */
    private SparseBooleanArray mSparseBooleanArray;

    public SendEmailPhotosOfJobsAdapter(Activity context, List<Image> images) {
        this.context = context;
        this.images = images;
        mSparseBooleanArray = new SparseBooleanArray();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_send_email_photos_job, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int pos) {
        // Null entries skip binding entirely.
        if (images.get(pos) != null) {
            final int index = holder.getAbsoluteAdapterPosition();
            final Image image = images.get(index);
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;
            // Thumbnails are scaled down to fit 100 by 100 and cropped to fill. They bypass
            // Picasso's memory cache, so each bind loads the image again.
            Picasso.get().load(Utils.getLink(RequestWrapper.PHOTO_PATH, image.getImagePath())).
                    resize(100, 100).onlyScaleDown().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(viewHolder.iv_image);
            //get method return boolean true/false
            setBackground(viewHolder.view_selected_effect, mSparseBooleanArray.get(index));

            // The previous listener is cleared before setChecked, so a recycled checkbox shows
            // this index's state without recording a change for another photo.
            viewHolder.cb_select.setOnCheckedChangeListener(null);
            viewHolder.cb_select.setChecked(mSparseBooleanArray.get(index));
            viewHolder.cb_select.setOnCheckedChangeListener((compoundButton, b) -> {
                // true if the checkbox is checked
                mSparseBooleanArray.put(index, b);
                // CompoundButton ignores a setChecked call that does not change the state, so this
                // call does not run the listener a second time.
                viewHolder.cb_select.setChecked(b);
                setBackground(viewHolder.view_selected_effect, b);
            });

            // A tap anywhere on the row toggles the checkbox, which runs the listener above and
            // records the change.
            viewHolder.rl_root_select_image.setOnClickListener(v -> viewHolder.cb_select.toggle());

        }
    }

    /**
     * Shows the overlay for a ticked photo and hides it otherwise.
     */
    private void setBackground(View view, boolean b) {
        if (b)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Walks every position in order and collects getActualImageId for each ticked one. Ticks at
     * positions 0 and 2 give the ids of the first and third images; no ticks give an empty list.
     */
    public ArrayList<Integer> getCheckedItems() {
        ArrayList<Integer> intCheckedItem = new ArrayList<>();
        for(int i=0;i<images.size();i++){
            if(mSparseBooleanArray.get(i)){
                intCheckedItem.add(images.get(i).getActualImageId());
            }
        }
        return intCheckedItem;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public long getItemId(int pos) {
        // The row's position serves as its id.
        return pos;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private CheckBox cb_select;
        private ViewGroup rl_root_select_image;
        private ImageView iv_image;
        private View view_selected_effect;

        private ItemViewHolder(View itemView) {
            super(itemView);
            iv_image = itemView.findViewById(R.id.iv_image);
            cb_select = itemView.findViewById(R.id.cb_select);
            rl_root_select_image = itemView.findViewById(R.id.rl_root_select_image);
            view_selected_effect=itemView.findViewById(R.id.view_selected_effect);
        }
    }


}
