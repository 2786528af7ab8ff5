/*
 * Shows image files as 100×100 thumbnails in a RecyclerView and opens the next screen when one is
 * tapped. A tap reads the file's EXIF orientation. If the orientation is non-zero, editAllPhotos
 * decodes the image, rotatePicture turns it by that many degrees, and ImageUtility.savePicture
 * writes a new copy whose path replaces the original. The chosen path then goes to
 * CustomerCropImageActivity (request 777) when either the profile or the customer flag is set,
 * otherwise to PreviewActivity (request 1001). Both results come back to the host activity.
 */
package au.jallemex.app.annca.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.annca.internal.ui.preview.PreviewActivity;
import au.jallemex.app.camera.ImageParameters;
import au.jallemex.app.camera.ImageUtility;
import au.jallemex.customer.cropimage.CustomerCropImageActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryRecyclerViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The only view type, so every row uses the same holder and layout.
     */
    private final int VIEW_ITEM = 1;
    protected static final int REQUEST_PREVIEW_CODE = 1001;
    /**
     * Holds the list passed to the constructor by reference, and getItemCount reads its current
     * size.
     */
    private List<Uri> mDataset = new ArrayList<>();
    private FragmentManager fragmentManager;
    private Activity activity;
    private boolean isFromProfile;
    private boolean isFromCustomer;
    private File file;
    /**
     * Overwritten on every bind, so it refers to the most recently bound row; the click handler
     * uses its own holder parameter instead.
     */
    private TopViewHolder topViewHolder;
    private int rotation;
    /**
     * The media action handed to PreviewActivity.newIntent.
     */
    protected int mediaAction = 102;
    /**
     * Question id and position are forwarded unchanged as extras to the preview screen; -1 is the
     * position when none is given.
     */
    private int questions_id = 0;
    private int questions_position = -1;

    public GalleryRecyclerViewAdapter2(List<Uri> myDataset, Activity activity, int rotation, boolean isFromProfile, boolean isFromCustomer, int questions_id, int questions_position) {
        mDataset = myDataset;
        this.rotation = rotation;
        this.activity = activity;
        this.isFromCustomer = isFromCustomer;
        this.isFromProfile = isFromProfile;
        this.questions_id = questions_id;
        this.questions_position = questions_position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View row = LayoutInflater.from(activity).inflate(R.layout.row_recycler_view_gallery, parent, false);

        return new TopViewHolder(row);

    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int pos) {

        topViewHolder = (TopViewHolder) holder;

        final Uri uri = mDataset.get(pos);

        Picasso.get().load(Uri.parse("file://" + uri)).resize(100, 100).onlyScaleDown().centerCrop().memoryPolicy(MemoryPolicy.NO_CACHE).into(topViewHolder.img);

        // Recycled rows may still be disabled by an earlier tap, so each bind enables the
        // thumbnail again.
        topViewHolder.img.setEnabled(true);

        topViewHolder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((TopViewHolder) holder).img.setEnabled(false);

                final Uri uri = mDataset.get(pos);

                String selectedImage = "";

                try {
                    // A result of -1 is treated as 0. The value is later used as degrees: 90, for
                    // example, turns the bitmap 90° clockwise before it is saved.
                    int orientation = Utils.getOrientationFromExif(Uri.parse("file:///" + uri.getPath()).getPath());

                    if(orientation == -1){
                        orientation = 0;
                    }

                    if (orientation != 0) {
                        ImageParameters mImageParameters = new ImageParameters();

                        BitmapFactory.Options option = new BitmapFactory.Options();
                        // Bounds-only decoding fills outWidth and outHeight without allocating
                        // pixels, so the full image is not loaded just to get its size.
                        option.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(new File(uri.getPath()).getAbsolutePath(), option);

                        int mCoverHeight = option.outHeight;
                        int mCoverWidth = option.outWidth;

                        mImageParameters.mCoverHeight = mCoverHeight;
                        mImageParameters.mCoverWidth = mCoverWidth;

                        // Only a copy of the parameters is passed, and the returned path points to
                        // the newly saved, rotated file.
                        selectedImage = editAllPhotos(uri, orientation, mImageParameters.createCopy()).getPath();
                    } else {
                        selectedImage = mDataset.get(pos).getPath();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ((TopViewHolder) holder).img.setEnabled(true);
                    return;
                }

                // Either flag sends the image to the crop screen with isLibrary false; otherwise
                // it goes to the preview screen with the question extras.
                if (isFromProfile == true || isFromCustomer == true) {
                    Intent intent = new Intent(activity, CustomerCropImageActivity.class);
                    intent.putExtra("uri", selectedImage);
                    intent.putExtra("isLibrary", false);
                    activity.startActivityForResult(intent, 777);

                    CustomerUtils.enableClick(((TopViewHolder) holder).img);
                } else {
                    Intent intent = PreviewActivity.newIntent(activity, mediaAction, selectedImage);
                    intent.putExtra("QuestionsId", questions_id);
                    intent.putExtra("QuestionsPosition", questions_position);
                    activity.startActivityForResult(intent, REQUEST_PREVIEW_CODE);

                    CustomerUtils.enableClick(((TopViewHolder) holder).img);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_ITEM;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    private class TopViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;

        private TopViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
        }
    }

    /**
     * Returns the input Uri unchanged when the parameters are null or the bitmap cannot be loaded.
     * Otherwise it returns the Uri of the saved, rotated copy. mIsPortrait is set from the current
     * screen configuration before the image is loaded; the rotation parameter hides the field of
     * the same name.
     */
    private Uri editAllPhotos(Uri uri, int rotation, ImageParameters mParameters) {
        if (mParameters == null) {
            return uri;
        }
        mParameters.mIsPortrait = activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;

        Bitmap bitmap = null;
        try {
            // A Uri without a scheme is turned into a file Uri so the content resolver can open
            // it; an IOException leaves the bitmap null.
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(),
                    uri.getScheme() == null ? Uri.fromFile(new File(uri.getPath())) : uri);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bitmap != null) {
            Bitmap edited = rotatePicture(rotation, bitmap);

            uri = ImageUtility.savePicture(activity, edited);
        }

        return uri;
    }

    /**
     * A rotation of 0 returns the same bitmap. Any other value builds a rotated copy without
     * filtering and recycles the source, so callers must use only the returned bitmap. For
     * example, rotating a 4000×3000 bitmap by 90 yields 3000×4000.
     */
    private Bitmap rotatePicture(final int rotation, final Bitmap bitmap) {
        if (rotation != 0) {
            final Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            final Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, false);
            bitmap.recycle();
            return cropped;
        }

        return bitmap;
    }
}
