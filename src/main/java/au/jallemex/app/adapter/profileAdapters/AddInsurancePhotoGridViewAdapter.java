/*
 * Backs a grid of insurance photos whose entries are either remote links starting with http or
 * local photos given as content links or bare file paths. Each cell loads its image with Picasso,
 * opens DialogViewImageProfile on tap with every photo and the attachment list, and on long press
 * asks whether to delete the photo. Deleting a remote photo takes the attachment id at the same
 * index in attachments, calls RequestWrapper on a background thread and, on success, lets
 * UpdateInsuranceActivity drop it; a local photo is dropped through the activity straight away.
 * The caller owns both lists, and remote entries must line up by index with attachments.
 */
package au.jallemex.app.adapter.profileAdapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.UpdateInsuranceActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.Attachments;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImageProfile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddInsurancePhotoGridViewAdapter extends BaseAdapter {

    /**
     * Display order of photos; each entry is either an http link or a local path, and its index is
     * also the row position used when deleting.
     */
    private ArrayList<String> imgsPath = new ArrayList<>();
    private Context mContext;
    /**
     * Server attachments, indexed in step with imgsPath, supplying the id a remote photo is
     * deleted by; also handed whole to the viewer dialog.
     */
    private ArrayList<Attachments> attachments;
    private UpdateInsuranceActivity activity;

    public AddInsurancePhotoGridViewAdapter(Context mContext, ArrayList<Attachments> attachments, ArrayList<String> imgsPath, UpdateInsuranceActivity activity) {
        this.attachments = attachments;
        this.mContext = mContext;
        this.imgsPath = imgsPath;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // One cell per path; the size of attachments does not affect the count.
        return imgsPath.size();
    }

    @Override
    public Object getItem(int position) {
        return imgsPath.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled cells keep their old views, so only a null convertView is inflated, and the
        // image, click and long-press handlers are set again below for the new position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_profile_images, parent, false);
        }
        final ImageView imageView = convertView.findViewById(R.id.img);
        final ViewGroup pb_loading_image = convertView.findViewById(R.id.pb_loading_image);
        if (imgsPath.get(position).startsWith("http")) {
            // Remote photos bypass Picasso's memory cache for both reading and storing, so a cell
            // does not show an older copy kept in memory.
            Picasso.get()
                    .load(imgsPath.get(position))
                    .placeholder(R.drawable.default_photo)
                    .error(R.drawable.default_photo)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageView);
        } else {
            // A picked photo's content link is loaded as given; a file path (the camera's photo)
            // gets a file scheme to make it a file link.
            if (imgsPath.get(position).contains("://")) {
                Picasso.get()
                        .load(imgsPath.get(position))
                        .into(imageView);
            } else {
                Picasso.get()
                        .load("file://" + imgsPath.get(position))
                        .into(imageView);
            }
        }

        // Built again for every cell: http links are kept and every other entry gets a file
        // scheme, giving the viewer one link per photo in grid order, which position indexes into.
        final ArrayList<String> fullSizeImages = new ArrayList<>();
        for (int i = 0; i < imgsPath.size(); i++) {
            if (imgsPath.get(i).startsWith("http")) {
                fullSizeImages.add(imgsPath.get(i));
            } else {
                fullSizeImages.add("file://" + imgsPath.get(i));
            }
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogViewImageProfile dialogViewImage = new DialogViewImageProfile();
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("fullSizeImages", fullSizeImages);
                    // The name sent is empty, and position is the tapped cell's index into
                    // fullSizeImages.
                    bundle.putString("name", "");
                    bundle.putInt("position", position);
                    bundle.putSerializable("attachments", attachments);
                    dialogViewImage.setArguments(bundle);
                    dialogViewImage.show(activity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // Captured once so the delete handler tests the path this cell was bound with.
        final String path = imgsPath.get(position);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deleting needs a connection even for local photos; offline, only the
                // no-connection message is shown and no dialog opens.
                if (MainApplication.isConnected) {
                    try {
                        String message = MainApplication.sLastActivity.getResources().getString(R.string.Delete_photo);
                        final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(mContext.getString(R.string.Confirm))
                                .setMessage(message)
                                .setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // A path holding an http or https scheme counts as
                                            // uploaded; one whose index is not below
                                            // attachments.size(), or one without such a scheme,
                                            // has no server copy, so the activity just removes the
                                            // cell.
                                            if (path.contains("http://") || path.contains("https://")) {
                                                if (position < attachments.size()) {
                                                    // The attachment at the same index as the photo
                                                    // supplies the id the server deletes by;
                                                    // showProgress blocks the image until the worker
                                                    // ends.
                                                    final int image_id = attachments.get(position).getAttachment_id();
                                                    showProgress(pb_loading_image, imageView);
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The network call runs on this worker thread so it
                                                            // does not block the UI thread; the grid changes
                                                            // only when the response exists, getAuthrezed is
                                                            // true and the type is success, and then only back
                                                            // on the UI thread.
                                                            MsgProfileResponse msg = RequestWrapper.getDeleteImageFromProfile(image_id);
                                                            if (msg != null && msg.getAuthrezed()) {
                                                                if (msg.getType() == Utils.MessageType.success && MainApplication.sLastActivity != null) {
                                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            activity.updateGridViewAndRemoveFromList(position, image_id);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                            // Runs whatever the outcome, including a null
                                                            // response, so the spinner is hidden and the image
                                                            // enabled again after a failed delete too.
                                                            dismissProgress(pb_loading_image, imageView);
                                                        }
                                                    }).start();
                                                } else {
                                                    activity.updateGridView(position);
                                                }
                                            } else {
                                                activity.updateGridView(position);
                                            }
                                        } catch (IndexOutOfBoundsException iae) {
                                            iae.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(iae);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                })
                                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // getButton only returns the buttons once the dialog is shown, so
                                // their colours are set in the show listener rather than right
                                // after create.
                                Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                btnPositive.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));

                                Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                                btnNegative.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });

                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                // Returning true consumes the long press, so the click handler does not also
                // receive it.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Posted to the UI thread through the last activity, since views may only be touched there,
     * and does nothing when no activity is recorded. Shows the cell's spinner and disables the
     * image so it ignores taps and long presses while the delete runs.
     */
    private void showProgress(final View pb_loading_image, final View imageView) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading_image != null) {
                            pb_loading_image.setVisibility(View.VISIBLE);
                        }
                        if (imageView != null) {
                            imageView.setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    }

    /**
     * Reverses showProgress, hiding the spinner and enabling the image, and is posted to the UI
     * thread in the same way because the worker thread calls it.
     */
    private void dismissProgress(final View pb_loading_image, final View imageView) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading_image != null) {
                            pb_loading_image.setVisibility(View.GONE);
                        }
                        if (imageView != null) {
                            imageView.setEnabled(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
