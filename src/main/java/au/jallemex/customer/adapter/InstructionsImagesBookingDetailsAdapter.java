/*
 * Binds a list of Image records to thumbnail rows and loads each with Picasso, from a local URI or
 * path or from the server photo path. Tapping a thumbnail opens DialogViewImageCustomer on the
 * last activity's fragment manager, passing the tapped index, the full list and the booking. On
 * CustomerAddComplaint, a long press asks for confirmation. It then removes the image from this
 * adapter's list and from the activity's imgList, and the index math assumes imgList holds the
 * same images in reverse order. mDataSet is the caller's list object, so removals here change that
 * list too.
 */
package au.jallemex.customer.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.Image;
import au.jallemex.customer.activity.CustomerAddComplaint;
import au.jallemex.customer.dialog.DialogViewImageCustomer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.List;

public class InstructionsImagesBookingDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Image> mDataSet;
    private Activity activity;
    /**
     * Only passed through to the image viewer dialog.
     */
    private Booking booking;

    public InstructionsImagesBookingDetailsAdapter(List<Image> mDataSet, Activity activity, Booking booking) {
        this.mDataSet = mDataSet;
        this.activity = activity;
        this.booking = booking;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.customer_item_instructions, viewGroup, false);
        DetailsViewHolder holder = new DetailsViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // pos is read at bind time and captured by the listeners below. It stays fixed until the
        // row is bound again.
        final int pos = holder.getAdapterPosition();
        DetailsViewHolder detailHolder = (DetailsViewHolder) holder;
        if (mDataSet.get(pos).getIslocal()) {
            if (mDataSet.get(pos).getImagePath().contains("://")) {
                Picasso.get().load(mDataSet.get(pos).getImagePath()).into(detailHolder.iv_images);
            } else {
                Picasso.get().load("file://" + mDataSet.get(pos).getImagePath()).into(detailHolder.iv_images);
            }
        } else {

            // Remote images are stored as names and resolved against the photo path by
            // Utils.getLink.
            Picasso.get().load(Utils.getLink(RequestWrapper.PHOTO_PATH, mDataSet.get(pos).getImagePath())).into(detailHolder.iv_images);
        }

        detailHolder.iv_images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The dialog gets the whole list, so it can page from the tapped index.
                    if (mDataSet != null && !mDataSet.isEmpty()) {
                        DialogViewImageCustomer.newInstance(pos, mDataSet.get(pos).getImagePath(), mDataSet, booking).show(MainApplication.sLastActivity.getSupportFragmentManager(), "imageView");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        detailHolder.iv_images.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    // The delete flow is offered only when the host is CustomerAddComplaint.
                    // Elsewhere a long press shows nothing and returns false.
                    if (activity != null && activity instanceof CustomerAddComplaint) {
                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(activity.getString(R.string.Confirm))
                                .setMessage(MainApplication.sLastActivity.getString(R.string.Delete_photo))
                                .setPositiveButton(activity.getString(R.string.delete), (new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface di, int arg1) {
                                        // This is computed before either removal, while both lists
                                        // still have the same size. With 3 images, pos 0 maps to
                                        // imgList index 2 and pos 2 maps to index 0.
                                        int index = ((CustomerAddComplaint) activity).imgList.size() - 1 - pos;
                                        mDataSet.remove(pos);
                                        ((CustomerAddComplaint) activity).imgList.remove(index);
                                        // Every row is rebound, which renews the captured pos of
                                        // thumbnails that shifted after the removal.
                                        notifyDataSetChanged();
                                        di.dismiss();
                                    }
                                }))
                                .setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }

                                        }).create();
                        // The button colours are set in the show callback, which runs once the
                        // dialog and its buttons exist.
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface arg0) {
                                deleteDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                                deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });

                        deleteDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // On the complaint screen the long press is consumed, so the click does not also
                // open the viewer along with the delete dialog.
                return activity instanceof CustomerAddComplaint;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count tracks mDataSet directly, so it drops as soon as a deletion removes an entry.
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
