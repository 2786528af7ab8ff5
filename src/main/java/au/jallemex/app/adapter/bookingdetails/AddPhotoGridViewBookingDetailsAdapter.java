/*
 * Builds a grid of booking photos in which position 0 is always an add tile and each later
 * position shows the photo at that index of mThumbIds. Tapping the add tile checks camera and
 * storage permissions on Android M and later. It then asks the AddImageBookingDetails activity to
 * start the camera, unless that activity's static mUrls list has reached the limit, in which case
 * an alert is shown. Tapping a photo opens the full-image screen with metadata from the activity's
 * static imgList, which is offset by one from mThumbIds because of the add tile. File-path
 * thumbnails report completion to markSettled, which hides the loader once enough of them have
 * settled.
 */
package au.jallemex.app.adapter.bookingdetails;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.activity.AddImageBookingDetails;
import au.jallemex.app.activity.FullImageBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;

public class AddPhotoGridViewBookingDetailsAdapter extends BaseAdapter {
    private ArrayList<Uri> mThumbIds = new ArrayList<>();
    private AddImageBookingDetails mContext;
    /**
     * Maximum number of photos. The constructor replaces this default with the caller's value.
     */
    private int limit = 4;
    private int bookingId;
    /**
     * View shown while thumbnails load; markSettled hides it.
     */
    private ViewGroup loader;
    /**
     * Counts file-path thumbnails of the current photos that have finished loading, whether they
     * succeeded or failed; each photo is counted once even when its view is rebuilt.
     */
    private int loadedImgs;
    /**
     * Backing set for loadedImgs. markSettled trims it to the current list, so photos removed from
     * mThumbIds stop counting.
     */
    private final HashSet<Uri> settledUris = new HashSet<>();

    public AddPhotoGridViewBookingDetailsAdapter(AddImageBookingDetails context, ArrayList<Uri> mThumbIds, int limit, int bookingID, ViewGroup loader) {
        this.mThumbIds = mThumbIds;
        this.mContext = context;
        this.limit = limit;
        this.bookingId = bookingID;
        this.loader = loader;
        this.loadedImgs = 0;
    }

    @Override
    public int getCount() {
        return mThumbIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mThumbIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // position 0 is the "+" tile that adds a new photo
        if (position == 0) {
            // A new tile is built on every call and convertView is never reused, so each refresh
            // recreates the tile and its listener.
            TextView plus_button = new TextView(mContext);
            // Tiles are fixed at 300 by 300 pixels regardless of screen density.
            plus_button.setLayoutParams(new AbsListView.LayoutParams(300, 300));
            plus_button.setBackgroundResource(R.drawable.white_background_with_border_and_shadow);

            plus_button.setText("+");
            plus_button.setTextSize(40);
            plus_button.setGravity(Gravity.CENTER);


            plus_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // All three permissions must be granted. If any is missing, a request
                            // is made and the tap goes no further, so the user has to tap again
                            // after granting.
                            String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, permissions)) {
                                CheckAndRequestPermission.requestCameraAndStoragePermission(MainApplication.sLastActivity);
                            } else {
                                // The check is size < limit + 1. With a limit of 4, the camera is
                                // requested while mUrls holds 0 to 4 entries, and the alert shows
                                // from 5 entries on.
                                if (AddImageBookingDetails.mUrls.size() < (limit + 1))
                                    mContext.requestForCameraPermission();
                                else {
                                    // The message joins two string resources around the limit: the
                                    // maximum text, then for example 4, then the reached text.
                                    new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.maximum_number_of_photos) + limit + mContext.getString(R.string.reached)).setPositiveButton(mContext.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                                }
                            }
                        } else {
                            // Before Android M, permissions are granted at install time, so the
                            // same limit check runs without a runtime request.
                            if (AddImageBookingDetails.mUrls.size() < (limit + 1))
                                mContext.requestForCameraPermission();
                            else {
                                new AlertDialog.Builder(mContext).setMessage(mContext.getString(R.string.maximum_number_of_photos) + limit + mContext.getString(R.string.reached)).setPositiveButton(mContext.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            // On the first build of the add tile, the activity's isFirst flag triggers one
            // automatic tap. The flag is then cleared so later rebuilds of the tile do not repeat
            // it.
            if (mContext.isFirst) {
                plus_button.performClick();
                mContext.isFirst = false;
            }

            return plus_button;
        }
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new AbsListView.LayoutParams(300, 300));

        // A content Uri (a picked photo) is loaded directly, with an EXIF transformation to keep
        // the orientation; a file path (the camera's photo) is loaded as a file.
        if (mThumbIds.get(position).getScheme() != null) {
            Picasso.get()
                    .load(mThumbIds.get(position))
                    .transform(new ExifTransformation(mContext, mThumbIds.get(position)))
                    .into(imageView);
        } else {
            // The Uri is captured once, so the callbacks settle the photo this view was built for.
            final Uri thumb = mThumbIds.get(position);
            Picasso.get().load("file://" + mThumbIds.get(position).getPath()).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    markSettled(thumb);
                }

                @Override
                public void onError(Exception e) {
                    // A failed file load still counts as settled before the bare-path retry, so a
                    // broken file cannot keep the loader visible.
                    markSettled(thumb);
                    Picasso.get()
                            .load(mThumbIds.get(position).getPath())
                            .into(imageView);
                }
            });
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, FullImageBookingDetailsActivity.class);
                // The grid position doubles as the one-based photo number because the add tile
                // takes position 0; total_img leaves that tile out.
                intent.putExtra("img_num", position);
                intent.putExtra("total_img", mThumbIds.size() - 1);
                intent.putExtra("img_URI", mThumbIds.get(position).toString());
                intent.putExtra("booking_ID", bookingId);
                // imgList has no entry for the add tile, so the photo at position 1 reads imgList
                // index 0.
                intent.putExtra("img_type", AddImageBookingDetails.imgList.get(position - 1).getImageType());
                intent.putExtra("img_service", AddImageBookingDetails.imgList.get(position - 1).getService());
                intent.putExtra("img_type_name", AddImageBookingDetails.imgList.get(position - 1).getImageTypeName());
                intent.putExtra("img_service_name", AddImageBookingDetails.imgList.get(position - 1).getServiceName());
                intent.putExtra("img_comment", AddImageBookingDetails.imgList.get(position - 1).getComment());
                intent.putExtra("img_date", AddImageBookingDetails.imgList.get(position - 1).getDate());
                MainApplication.sLastActivity.startActivity(intent);
            }
        });

        return imageView;
    }

    private void markSettled(Uri uri) {
        settledUris.add(uri);
        // Dropping Uris that are no longer in mThumbIds means deleted photos stop counting, so the
        // threshold follows the current list.
        settledUris.retainAll(mThumbIds);
        loadedImgs = settledUris.size();
        // There are size - 1 real photos; with 5 entries the loader hides after the fourth one.
        // Content Uri loads never increment the counter.
        if (loadedImgs >= mThumbIds.size() - 1)
            loader.setVisibility(View.GONE);
    }

}
