/*
 * Shows licence photos in a grid from a list of path strings, some of them remote URLs and some of
 * them local file paths. getView loads each entry with Picasso and wires two gestures. A tap opens
 * a full-screen viewer holding every image and the attachment list. A long press asks before
 * deleting: remote entries are deleted on the server on a background thread, using the attachment
 * at the same position, while local entries are only removed through the activity. The imgsPath
 * and attachments lists are held by reference from the caller, and for remote entries the code
 * relies on attachments being indexed in step with imgsPath.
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
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.UpdateLicenceActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.Attachments;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImageProfile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddLicencePhotoGridViewAdapter extends BaseAdapter {

    /**
     * The empty list is only a placeholder, since the constructor always overwrites it with the
     * caller's list.
     */
    private ArrayList<String> imgsPath = new ArrayList<>();
    /**
     * For remote photos, the entry at a given grid position must be the attachment for that same
     * position, because deletion reads its attachment id by position.
     */
    private ArrayList<Attachments> attachments;
    private Context mContext;
    /**
     * Supplies the fragment manager for the viewer dialog and receives the updateGridView and
     * updateGridViewAndRemoveFromList callbacks after a delete.
     */
    private UpdateLicenceActivity activity;

    public AddLicencePhotoGridViewAdapter(Context mContext,
                                          ArrayList<Attachments> attachments,
                                          ArrayList<String> imgsPath,
                                          UpdateLicenceActivity activity) {
        this.attachments = attachments;
        this.mContext = mContext;
        this.imgsPath = imgsPath;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The grid size comes from imgsPath alone, so attachments may hold fewer entries than
        // there are cells.
        return imgsPath.size();

    }

    @Override
    public Object getItem(int position) {
        return imgsPath.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so nothing here tells cells apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, so both listeners below are set again on every bind and
        // replace the handlers from the cell's previous position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_profile_images, parent, false);
        }
        final ImageView imageView = convertView.findViewById(R.id.img);
        final ViewGroup pb_loading_image = convertView.findViewById(R.id.pb_loading_image);
        // Entries starting with "http" count as remote; they get the default photo as placeholder
        // and on error, and the memory policy bypasses Picasso's memory cache so a re-bound cell
        // fetches the image again.
        if(imgsPath.get(position).startsWith("http")) {
            Picasso.get()
                    .load(imgsPath.get(position))
                    .placeholder(R.drawable.default_photo)
                    .error(R.drawable.default_photo)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(imageView);
        }else {
            if (imgsPath.get(position).contains("://"))
                Picasso.get()
                        .load(imgsPath.get(position))
                        .into(imageView);
                else
                Picasso.get()
                        .load("file://" + imgsPath.get(position))
                        .into(imageView);
        }

        final ArrayList<String> fullSizeImages = new ArrayList<>();
        for (int i = 0; i < imgsPath.size(); i++) {
            if(imgsPath.get(i).startsWith("http"))
            fullSizeImages.add(imgsPath.get(i));
            else
                fullSizeImages.add("file://" + imgsPath.get(i));
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    DialogViewImageProfile imageProfile = new DialogViewImageProfile();
                    Bundle bundle = new Bundle();
                    // The viewer gets the whole list plus the start position; the attachments
                    // ArrayList can go into the bundle as a Serializable.
                    bundle.putStringArrayList("fullSizeImages", fullSizeImages);
                    bundle.putString("name", "");
                    bundle.putInt("position", position);
                    bundle.putSerializable("attachments", attachments);
                    imageProfile.setArguments(bundle);
                    imageProfile.show(activity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                }
            }
        });
        // The path is captured at bind time, so the remote-or-local decision in the long-press
        // handler uses the entry this cell was bound to.
        final String path = imgsPath.get(position);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // When offline, no dialog is built and only the no-connection message is shown.
                if (MainApplication.isConnected) {
                    try {
                        final String msg;

                        msg = MainApplication.sLastActivity.getResources().getString(R.string.Delete_photo);
                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(mContext.getString(R.string.Confirm)).setMessage(msg)
                                .setPositiveButton(mContext.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (path.contains("http://") || path.contains("https://")) {
                                                // The id is read on the UI thread before the worker
                                                // starts; if attachments has no entry at this
                                                // position, the IndexOutOfBoundsException is caught
                                                // below and nothing is deleted.
                                                final int image_id = attachments.get(position).getAttachment_id();
                                                // Hides the image and shows the spinner; the change
                                                // is posted to the UI thread.
                                                showProgress(pb_loading_image, imageView);
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The network call runs off the main thread; the
                                                        // activity is told to remove the entry only when the
                                                        // response is non-null, authorised and of type
                                                        // success, and otherwise the grid stays as it was.
                                                        MsgProfileResponse deleteImageResponse =
                                                                RequestWrapper.getDeleteImageFromProfile(image_id);
                                                        if (deleteImageResponse != null) {
                                                            if (deleteImageResponse.getAuthrezed()) {
                                                                if (deleteImageResponse.getType() == Utils.MessageType.success) {
                                                                    activity.updateGridViewAndRemoveFromList(position, image_id);
                                                                }
                                                            }
                                                        }

                                                        // The dialog is dismissed and the image restored
                                                        // whatever the server answered.
                                                        dialog.dismiss();
                                                        dismissProgress(pb_loading_image, imageView);
                                                    }
                                                }).start();

                                            } else {
                                                dialog.dismiss();
                                                // A local photo needs no server call, so the
                                                // activity removes it by position straight away.
                                                activity.updateGridView(position);
                                            }

                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }

                                })
                                .setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        // The button colours are set in the show listener because the dialog's
                        // buttons exist only once it is shown.
                        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                deleteDialog
                                        .getButton(AlertDialog.BUTTON_POSITIVE)
                                        .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color
                                                .colorPrimary));
                                deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat
                                        .getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                            }
                        });
                        deleteDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                // Returning true consumes the long click, so the click handler does not also
                // fire.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Shows the spinner and hides the image; it does nothing when sLastActivity is null and skips
     * either view if it is null.
     */
    private void showProgress(final View pb_loading_image, final View imageView) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.VISIBLE);
                        if (imageView != null)
                            imageView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Reverses showProgress by hiding the spinner and making the image visible again, with the
     * same null checks.
     */
    private void dismissProgress(final View pb_loading_image, final View imageView) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading_image != null)
                            pb_loading_image.setVisibility(View.GONE);
                        if (imageView != null)
                            imageView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


}
