/*
 * Shows vehicle or equipment photos in a grid, built from a list of path strings plus a parallel
 * list of server image records. The type field picks how getView loads each entry with Picasso. A
 * tap opens a full-screen viewer with all images. A long press asks before deleting. Positions
 * covered by the attachments list are deleted on the server on a worker thread, and that result is
 * handled back on the UI thread; later positions are only removed through the activity. During a
 * server delete the cell's image stays visible but is disabled, and the spinner is shown over it.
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
import au.jallemex.app.activity.profile.AddVehicleEquipmentActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.profile.ImagesResponse;
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.DialogViewImageProfile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddVehiclePhotoGridViewAdapter extends BaseAdapter {

    private ArrayList<String> imgsPath = new ArrayList<>();
    /**
     * Server image records; any position below its size is treated as a stored image whose
     * attachment id can be deleted on the server.
     */
    private ArrayList<ImagesResponse> attachments;
    private Context mContext;
    /**
     * Chooses the loading rule in getView: types 0 and 1 skip the protocol check, and any other
     * value applies it.
     */
    private int type;
    private AddVehicleEquipmentActivity activity;


    public AddVehiclePhotoGridViewAdapter(Context mContext,
                                          ArrayList<ImagesResponse> attachments,
                                          ArrayList<String> imgsPath,
                                          int type, AddVehicleEquipmentActivity activity) {
        this.attachments = attachments;
        this.mContext = mContext;
        this.imgsPath = imgsPath;
        this.type = type;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return imgsPath.size();

    }

    @Override
    public Object getItem(int position) {
        return imgsPath.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Cells are recycled, so both listeners are reattached on each bind and replace the ones
        // for the cell's old position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_profile_images, parent, false);
        }
        final ImageView imageView = convertView.findViewById(R.id.img);
        final ViewGroup pb_loading_image = convertView.findViewById(R.id.pb_loading_image);

        // For types 0 and 1, a string containing "://" is loaded as it is and any other string is
        // treated as a local file path.
        if (type == 0 || type == 1) {
            if (imgsPath.get(position).contains("://"))
                Picasso.get()
                        .load(imgsPath.get(position))
                        .into(imageView);
            else
            Picasso.get()
                    .load("file://" + imgsPath.get(position))
                    .into(imageView);
        } else {
            // For other types, entries starting with RequestWrapper.PROTOCOL get the default photo
            // as placeholder and on error, and bypass Picasso's memory cache.
            if(imgsPath.get(position).startsWith(RequestWrapper.PROTOCOL)) {
                Picasso.get()
                        .load(imgsPath.get(position))
                        .placeholder(R.drawable.default_photo)
                        .error(R.drawable.default_photo)
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(imageView);
            }else {
                // This fallback matches the type 0 and 1 rule, so only PROTOCOL-prefixed entries
                // are loaded differently.
                if (imgsPath.get(position).contains("://"))
                    Picasso.get()
                            .load(imgsPath.get(position))
                            .into(imageView);
                else
                Picasso.get()
                        .load("file://" + imgsPath.get(position))
                        .into(imageView);
            }

        }
        final ArrayList<String> fullSizeImages = new ArrayList<>();
        for (int i = 0; i < imgsPath.size(); i++) {
            if(imgsPath.get(i).startsWith(RequestWrapper.PROTOCOL))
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
                    bundle.putStringArrayList("fullSizeImages", fullSizeImages);
                    bundle.putString("name", "");
                    bundle.putInt("position", position);
                    // The whole attachment list goes to the viewer as a Serializable along with
                    // the start position.
                    bundle.putSerializable("attachments", attachments);
                    imageProfile.setArguments(bundle);
                    imageProfile.show(activity.getSupportFragmentManager(), "imageView");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                }
            }
        });

        // Unlike the tap handler, this one chooses between server and local delete by position
        // rather than by path.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // When offline, the delete dialog is not built and only the no-connection message
                // appears.
                if (MainApplication.isConnected) {
                    try {
                        final String msg;

                        msg = MainApplication.sLastActivity.getResources().getString(R.string.Delete_photo);
                        // Dialog strings and the dialog's context come from sLastActivity rather
                        // than mContext.
                        final AlertDialog deleteDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                                .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm)).setMessage(msg)
                                .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // With 3 attachments and 5 paths, positions 0 to 2 are
                                            // deleted on the server and positions 3 and 4 are only
                                            // dropped locally, so server images are expected at
                                            // the front of imgsPath.
                                            if (position < attachments.size()) {
                                                final int image_id = attachments.get(position).getAttachment_id();
                                                // Disables the image and shows the spinner before
                                                // the request starts; the change is posted to the UI
                                                // thread.
                                                showProgress(pb_loading_image, imageView);
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The blocking call runs on the worker thread, and
                                                        // the response is passed to the UI thread before any
                                                        // view or list is touched.
                                                        final MsgProfileResponse deleteImageResponse =
                                                                RequestWrapper.getDeleteImageFromProfile(image_id);
                                                        if (MainApplication.sLastActivity != null) {
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // All three checks must pass: a non-null response
                                                                    // that is authorised and of type success.
                                                                    if (deleteImageResponse != null
                                                                            && deleteImageResponse.getAuthrezed()
                                                                            && deleteImageResponse.getType() == Utils.MessageType.success) {
                                                                        // The activity gets both the position and the server
                                                                        // id, so it can drop the entry from its lists and
                                                                        // refresh the grid.
                                                                        activity.updateGridViewAndRemoveFromList(position, image_id);
                                                                        dismissProgress(pb_loading_image, imageView);
                                                                        dialog.dismiss();
                                                                    } else {
                                                                        // On a null, unauthorised or failed response, the
                                                                        // progress is cleared and a server error message is
                                                                        // shown, and the grid keeps the entry.
                                                                        dismissProgress(pb_loading_image, imageView);
                                                                        MsgWrapper.MsgServerErrors();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                    }
                                                }).start();

                                            } else {
                                                // A local-only entry has no server record, so the
                                                // activity removes it by position without any
                                                // network call.
                                                activity.updateGridView(position);
                                                dialog.dismiss();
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
                                .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        // The button colours are applied once the dialog is shown, because its
                        // buttons do not exist before then.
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
                // The long click is consumed, so the click handler does not also run for it.
                return true;
            }
        });
        return convertView;
    }

    /**
     * Unlike the licence adapter, this keeps the image visible but disabled, so it ignores taps
     * and long presses while the delete runs; it does nothing when sLastActivity is null.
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
                            imageView.setEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner and re-enables the image on the UI thread, with the same null checks as
     * showProgress.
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
                            imageView.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
