/*
 * Feeds a booking's photo grid. Position 0 is always a "+" tile, and every later position shows
 * the photo at that index of mThumbIds. Tapping the tile checks camera and storage permissions on
 * Android 6 and up, then either asks the owning CustomerAddImageBookingDetails screen to start
 * capturing or shows a limit dialog. Tapping a photo opens CustomerFullImageBookingDetailsActivity
 * with that photo's metadata, read from the static imgList one slot behind the grid position.
 * Thumbnails loaded from a file path report to markSettled, which hides the loader view once
 * enough of them have settled.
 */
package au.jallemex.customer.activity.uploadphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import au.jallemex.app.Utils.ExifTransformation;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.Utils.CheckAndRequestPermission;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.HashSet;

public class CustomerAddPhotoGridViewBookingDetailsAdapter extends BaseAdapter {
    /**
     * The owning screen. It supplies the window, resources, strings, the isFirst flag and the
     * capture request, so this adapter works only with that activity type.
     */
    private CustomerAddImageBookingDetails mContext;
    /**
     * Grid contents in display order. Index 0 stands for the add tile and is never loaded as an
     * image, so photo n sits at index n.
     */
    private ArrayList<Uri> mThumbIds;
    /**
     * Maximum photo count, shown in the limit dialog and used in the mUrls size check.
     */
    private int limit;
    private int bookingId;
    /**
     * Progress view that markSettled hides once enough thumbnails have settled.
     */
    private ViewGroup loader;
    /**
     * Counts file-path thumbnails of the current photos that have finished loading, whether they
     * succeeded or failed; each photo is counted once even when its view is rebuilt.
     */
    private int loadedImgs;
    /**
     * URIs whose file-path thumbnail load has finished. Because it is a set, repeated getView
     * calls for the same photo add nothing.
     */
    private final HashSet<Uri> settledUris = new HashSet<>();
    private Booking booking;

    CustomerAddPhotoGridViewBookingDetailsAdapter(CustomerAddImageBookingDetails c, ArrayList<Uri> ids, int limit, int bookingId, ViewGroup loader, Booking booking) {
        mThumbIds = ids;
        mContext = c;
        this.limit = limit;
        this.bookingId = bookingId;
        this.loader = loader;
        this.loadedImgs = 0;
        this.booking = booking;
    }

    public int getCount() {
        return mThumbIds.size();
    }
    public Object getItem(int position) {
        return mThumbIds.get(position);
    }
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Make a view to hold each thumbnail image.
     *
     * @param position  position of item
     * @param convertView view to recycle
     * @param parent group
     */
    @SuppressLint("ClickableViewAccessibility")
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each cell is a square one third of the screen width after removing three 16dp paddings.
        // On a 1080px screen at density 3, padding is 48px and each side is (1080 - 144) / 3 =
        // 312px.
        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int padding = (int) ((mContext.getResources().getDisplayMetrics().density) * 16);
        int GAP = (metrics.widthPixels-3*padding)/3;
        // Position 0 is the add tile and returns early, so the image code below runs only for
        // photo positions.
        if (position == 0){
            TextView btn = new TextView(mContext);

            btn.setLayoutParams(new GridView.LayoutParams(GAP, GAP));
            btn.setBackgroundResource(R.drawable.white_background_with_border_and_shadow);
            btn.setText("+");
            btn.setTextSize(40);
            btn.setGravity(Gravity.CENTER);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runtime permissions exist only from Android 6 (M), so older versions skip
                    // the check and go straight to the limit test.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] PERMISSIONS = {
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        };
                        // When any permission is missing, the tap only requests them, and the user
                        // must tap again after granting.
                        if (!CheckAndRequestPermission.hasPermissions(MainApplication.sLastActivity, PERMISSIONS)) {
                            CheckAndRequestPermission.requestCameraAndStoragePermission(MainApplication.sLastActivity);
                        } else {
                            // Adding is allowed while the static mUrls list holds at most limit
                            // entries. With limit 5, a list of 5 still opens capture and a list of
                            // 6 shows the dialog.
                            if (CustomerAddImageBookingDetails.mUrls.size() < limit+1) {
                                mContext.requestForCameraPermission();
                            } else {
                                AlertDialog dialog = new AlertDialog.Builder(mContext)
                                        .setMessage(mContext.getString(R.string.maximum_number_of_photos) + limit + mContext.getString(R.string.reached))
                                        .setPositiveButton(mContext.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    } else {
                        if (CustomerAddImageBookingDetails.mUrls.size() < limit+1) {
                            mContext.requestForCameraPermission();
                        } else {
                            AlertDialog dialog = new AlertDialog.Builder(mContext)
                                    .setMessage(mContext.getString(R.string.maximum_number_of_photos) + limit + mContext.getString(R.string.reached))
                                    .setPositiveButton(mContext.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });
            // isFirst makes the add flow open automatically the first time the tile is built.
            // Clearing it afterwards stops later rebuilds of position 0 from tapping it again.
            if (mContext.isFirst){
                btn.performClick();
                mContext.isFirst = false;
            }
            return btn;

        }
        // A new ImageView is built on every call and convertView is not reused, so each rebuild
        // starts a fresh Picasso load.
        ImageView imageView;
        imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new GridView.LayoutParams(GAP, GAP));
        // A content URI (a picked photo) is loaded directly, with EXIF orientation applied. A file
        // path (the camera's photo) is loaded as a file, and only these update the loader.
        if (mThumbIds.get(position).getScheme() != null) {
            Picasso.get().load(mThumbIds.get(position)).transform(new ExifTransformation(mContext, mThumbIds.get(position))).into(imageView);
        } else {
            // Captured in a final local so the callback marks the URI it was started for.
            final Uri thumb = mThumbIds.get(position);
            Picasso.get().load("file://" + mThumbIds.get(position).getPath()).into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    markSettled(thumb);
                    Log.i("Picasso", "success");
                }

                // Failures count as settled too, so a file that cannot load still lets the loader
                // hide.
                @Override
                public void onError(Exception e) {
                    markSettled(thumb);
                }
            });
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CustomerFullImageBookingDetailsActivity.class);
                intent.putExtra("img_num", position);
                // total_img excludes the add tile. With 4 photos the list size is 5, so 4 is sent.
                intent.putExtra("total_img", mThumbIds.size()-1);
                intent.putExtra("img_URI", mThumbIds.get(position).toString());
                intent.putExtra("booking_ID", bookingId);
                // imgList has no entry for the add tile, so grid position 1 reads imgList[0]. The
                // two lists must stay aligned one slot apart.
                intent.putExtra("img_type", CustomerAddImageBookingDetails.imgList.get(position-1).getImageType());
                intent.putExtra("img_service", CustomerAddImageBookingDetails.imgList.get(position-1).getService());
                intent.putExtra("img_type_name", CustomerAddImageBookingDetails.imgList.get(position-1).getImageTypeName());
                intent.putExtra("img_service_name", CustomerAddImageBookingDetails.imgList.get(position-1).getServiceName());
                intent.putExtra("img_comment", CustomerAddImageBookingDetails.imgList.get(position-1).getComment());
                intent.putExtra("img_date", CustomerAddImageBookingDetails.imgList.get(position-1).getDate());
                intent.putExtra("isComplaint", CustomerAddImageBookingDetails.isComplaint);
                // Sent as a Parcelable extra, so the Booking object must implement Parcelable for
                // this cast to succeed.
                intent.putExtra("booking", (Parcelable) booking);

                mContext.startActivity(intent);
            }
        });
        return imageView;
    }

    /**
     * Records one settled URI, then drops any URIs no longer in mThumbIds, so removed photos stop
     * counting before the total is compared.
     */
    private void markSettled(Uri uri) {
        settledUris.add(uri);
        settledUris.retainAll(mThumbIds);
        loadedImgs = settledUris.size();
        // Hides the loader once every real photo has loaded, which is the size minus
        // the add tile. With 4 photos (size 5), it hides after the 4th one.
        if (loadedImgs >= mThumbIds.size()-1){
            loader.setVisibility(View.GONE);
        }
    }
}
