/*
 * Shows a grid of photo thumbnails from a list of Uris, opens a full-image screen on tap and
 * offers deletion on a long press. The Uri list is held by reference. The metadata for each photo
 * (type, service, names, comment, date) is read from BeforePhotoBookingDetailsFragment.imgList at
 * the same index. Deletion edits the fragment's static imgList and mUrls and refreshes its static
 * mAdapter, so those lists must stay aligned index for index with the Uris shown here. Loading and
 * click setup run inside one try block, and its failures are recorded to Crashlytics.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.activity.bookingDetails.FullImageBookingDetailsPhotoFragmentActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.fragment.bookingdetials.startJob.BeforePhotoBookingDetailsFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddPhotoGridViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<Uri> mThumbIds;
    /**
     * Passed on unchanged as booking_ID to the full-image screen.
     */
    private int bookingId;

    public AddPhotoGridViewAdapter(Context context, ArrayList<Uri> mThumbIds, int bookingId) {
        this.mThumbIds = mThumbIds;
        this.mContext = context;
        this.bookingId = bookingId;
    }


    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when earlier items are removed.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_images, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mThumbIds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // A null Uri skips the whole bind, so the holder gets no new image and no new listeners.
        if (mThumbIds.get(position) != null) {
            try {
                // The handlers below use this captured position, so they refer to the index this
                // holder had when it was bound.
                final int pos = holder.getAdapterPosition();
                final ItemViewHolder vh = (ItemViewHolder) holder;
                // The mark overlay is hidden on each bind of a non-null Uri.
                vh.iv_mark.setVisibility(View.GONE);

                // A content Uri (a picked photo) is loaded directly, with an EXIF transformation to
                // keep the orientation; a file path (the camera's photo) is loaded as a file.
                if (mThumbIds.get(position).getScheme() != null) {
                    Picasso.get()
                            .load(mThumbIds.get(position))
                            .transform(new ExifTransformation(mContext, mThumbIds.get(position)))
                            .into(vh.iv_photo);
                } else {
                    Picasso.get().load("file://" + mThumbIds.get(position).getPath()).into(vh.iv_photo, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            Picasso.get().load(mThumbIds.get(position).getPath()).into(vh.iv_photo);
                        }
                    });
                }

                vh.iv_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, FullImageBookingDetailsPhotoFragmentActivity.class);
                        // The viewer gets a one-based number, so the first tile opens as image 1
                        // of mThumbIds.size().
                        intent.putExtra("img_num", pos + 1);
                        intent.putExtra("total_img", mThumbIds.size());
                        intent.putExtra("img_URI", mThumbIds.get(pos).toString());
                        intent.putExtra("booking_ID", bookingId);
                        // imgList must hold an entry at every index shown in this grid, because
                        // each tap reads six fields from it at the tile's position.
                        intent.putExtra("img_type", BeforePhotoBookingDetailsFragment.imgList.get(pos).getImageType());
                        intent.putExtra("img_service", BeforePhotoBookingDetailsFragment.imgList.get(pos).getService());
                        intent.putExtra("img_type_name", BeforePhotoBookingDetailsFragment.imgList.get(pos).getImageTypeName());
                        intent.putExtra("img_service_name", BeforePhotoBookingDetailsFragment.imgList.get(pos).getServiceName());
                        intent.putExtra("img_comment", BeforePhotoBookingDetailsFragment.imgList.get(pos).getComment());
                        intent.putExtra("img_date", BeforePhotoBookingDetailsFragment.imgList.get(pos).getDate());
                        MainApplication.sLastActivity.startActivity(intent);
                    }
                });

                vh.iv_photo.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        MsgWrapper.showAlertDialog(MainApplication.sLastActivity.getString(R.string.Confirm), MainApplication.sLastActivity.getString(R.string.delete_image), MainApplication.sLastActivity.getString(R.string.delete), MainApplication.sLastActivity.getString(R.string.cancel), mContext)
                                .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both static lists drop the entry at the captured index together,
                                // which keeps them aligned, and isDeleted records that a photo was
                                // removed.
                                BeforePhotoBookingDetailsFragment.imgList.remove(pos);
                                BeforePhotoBookingDetailsFragment.mUrls.remove(pos);
                                // The refresh is requested on the fragment's static mAdapter, not
                                // on this instance, so this grid redraws only when it is that
                                // adapter.
                                BeforePhotoBookingDetailsFragment.mAdapter.notifyDataSetChanged();
                                BeforePhotoBookingDetailsFragment.isDeleted = true;
                                MsgWrapper.dismissDialog();
                            }
                        });
                        // Returning true consumes the long press, so the normal click
                        // handling does not run.
                        return true;
                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds the photo view and the mark overlay for one grid cell.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iv_photo, iv_mark;

        private ItemViewHolder(View itemView) {
            super(itemView);
            iv_photo = itemView.findViewById(R.id.iv_photo);
            iv_mark = itemView.findViewById(R.id.iv_mark);
        }
    }
}
